/*
 * Drives the SDK from a demo screen. onCreate wires every button to onClick, makes the SDK
 * instance and calls init, whose callback sets sdkReady when the code is 100. onCreate, onResume,
 * onPause and onActivityResult forward to the SDK only while that flag is set, but onStart, onStop
 * and onDestroy always forward. onClick maps each button id to one SDK call, building fixed sample
 * data with sampleRoleInfo and samplePayInfo. Results reach the screen through show.
 */
package com.pelvero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;

/**
 * The example game screen that PermissionActivity enters: it inits the SDK, forwards the lifecycle
 * and activity results to it, offers one button per SDK call and shows each callback's code and
 * message.
 */
public class GYSplashActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created once in onCreate. onStart, onStop and onDestroy call it without checking sdkReady,
     * so they depend on onCreate having run first.
     */
    private ISDKInterfaces sdk;
    // init gave 100: onCreate, onResume, onPause, activity results and exit go to the SDK only then
    private boolean sdkReady;
    /**
     * The single log view that show appends to, so result lines pile up for the life of the
     * activity.
     */
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gysplash);
        resultText = findViewById(R.id.example_result);
        // Only ids listed here get this activity as their click listener. An id added to onClick's
        // switch but not to this array never fires.
        int[] buttons = {R.id.example_login, R.id.example_logout, R.id.example_pay, R.id.example_exit,
                R.id.example_upload_role, R.id.example_track_event, R.id.example_facebook_dialog,
                R.id.example_share, R.id.example_invite_friend, R.id.example_facebook_invite,
                R.id.example_invitable_friends};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        sdk = VelvonexSDK.newInstance();
        sdk.init(this, new ApiCallBack<InitResult>() {
            @Override
            public void onFinished(int code, InitResult data) {
                show("init", code, data.getMessage());
                sdkReady = code == 100;
            }
        });
        // sdkReady is read as soon as init returns. This call therefore happens only when init ran
        // its callback synchronously with code 100. A callback that comes later leaves the SDK's
        // onCreate uncalled.
        if (sdkReady) {
            sdk.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded whether or not init succeeded, unlike onResume and onPause.
        sdk.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sdkReady) {
            sdk.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sdkReady) {
            sdk.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sdkReady) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case makes one SDK call. Only the exit case checks sdkReady, so the other buttons
        // still reach the SDK after a failed init.
        switch (v.getId()) {
            case R.id.example_login:
                sdk.login(new ApiCallBack<LoginResult>() {
                    @Override
                    public void onFinished(int code, LoginResult data) {
                        show("login", code, data.getMessage());
                        // 0: logged in; the game's server would check the token before this
                        if (code == 0) {
                            // Copies the SDK account into a User: the user name becomes uid, the
                            // temp token becomes sessionId, and the nickname becomes name.
                            // onLoginRsp then hands it back to the SDK.
                            UserInfo userInfo = data.getUserInfo();
                            User user = new User();
                            user.setUid(userInfo.getUserName());
                            user.setSessionId(userInfo.getTempToken());
                            user.setName(userInfo.getNickName());
                            sdk.onLoginRsp(user);
                        }
                    }
                });
                break;
            case R.id.example_logout:
                sdk.logout(new ApiCallBack<LoginResult>() {
                    @Override
                    public void onFinished(int code, LoginResult data) {
                        show("logout", code, data.getMessage());
                    }
                });
                break;
            case R.id.example_pay:
                sdk.pay(samplePayInfo(), new ApiCallBack<PayResult>() {
                    @Override
                    public void onFinished(int code, PayResult data) {
                        show("pay", code, data.getMessage());
                    }
                });
                break;
            case R.id.example_exit:
                // Without a successful init this button does nothing, and no result line appears.
                if (!sdkReady) {
                    break;
                }
                sdk.exit(new ApiCallBack<ExitResult>() {
                    @Override
                    public void onFinished(int code, ExitResult data) {
                        // The exit result has only its code shown, so the message part is left
                        // empty.
                        show("exit", code, "");
                        // 14: the player leaves the game
                        if (code == 14) {
                            finish();
                        }
                    }
                });
                break;
            case R.id.example_upload_role:
                RoleInfo role = sampleRoleInfo();
                Bundle bundle = new Bundle();
                // Four role fields go under fixed keys, with roleLevel sent as role_rank.
                // serverName is not sent.
                bundle.putString("role_rank", role.getRoleLevel());
                bundle.putString("role_name", role.getRoleName());
                bundle.putString("role_id", role.getRoleId());
                bundle.putString("server_id", role.getServerId());
                // 8: the role enters the game
                bundle.putInt("action", 8);
                sdk.uploadUserData(bundle);
                break;
            case R.id.example_track_event:
                // Sends a fixed event name. trackEvent takes no callback, so nothing is shown.
                sdk.trackEvent("example_tutorial_done");
                break;
            case R.id.example_facebook_dialog:
                sdk.showFacebookSocialDialog(sampleRoleInfo(), facebookCallBack("showFacebookSocialDialog"));
                break;
            case R.id.example_share:
                sdk.facebookShare("https://www.example.com/game", "Example game", "Come and play",
                        "https://www.example.com/game/icon.png", facebookCallBack("facebookShare"));
                break;
            case R.id.example_invite_friend:
                sdk.inviteFriend("Come and play", "https://www.example.com/game/icon.png",
                        facebookCallBack("inviteFriend"));
                break;
            case R.id.example_facebook_invite:
                // facebookInvite takes no callback, so this tap adds no result line.
                sdk.facebookInvite("https://www.example.com/game", "https://www.example.com/game/icon.png");
                break;
            case R.id.example_invitable_friends:
                sdk.getInvitableFriends(facebookCallBack("getInvitableFriends"));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a callback that labels its line with call. A null result prints an empty message
     * rather than dereferencing data.
     */
    private ApiCallBack<FacebookResult> facebookCallBack(final String call) {
        return new ApiCallBack<FacebookResult>() {
            @Override
            public void onFinished(int code, FacebookResult data) {
                show(call, code, data == null ? "" : String.valueOf(data.getFacebookData()));
            }
        };
    }

    /**
     * A new RoleInfo with the same values on every call. It is shared by the pay sample, the role
     * upload and the social dialog.
     */
    private RoleInfo sampleRoleInfo() {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId("10001");
        roleInfo.setRoleName("Hero");
        roleInfo.setRoleLevel("12");
        roleInfo.setServerId("1");
        roleInfo.setServerName("Server 1");
        return roleInfo;
    }

    private PayInfo samplePayInfo() {
        PayInfo payInfo = new PayInfo();
        // Adding the millisecond clock makes each tap's order id different: "game" followed by the
        // current time in milliseconds.
        payInfo.setOrderId("game" + System.currentTimeMillis());
        // Under PayInfo's hundredths rule, "1" asks for 0.01 USD.
        payInfo.setAmount("1");
        payInfo.setCurrencyCode("USD");
        payInfo.setVelvonexProductId("velvonex.gem.60");
        payInfo.setProductId("gem_60");
        payInfo.setProductName("60 Gems");
        payInfo.setCount("1");
        payInfo.setNotifyUrl("");
        payInfo.setVelvonexOrderId("");
        payInfo.setRate("1");
        // -999: the platform the SDK's settings name
        payInfo.setPlatform(-999);
        payInfo.setRoleInfo(sampleRoleInfo());
        return payInfo;
    }

    /**
     * Appends "call: code message"; callbacks may arrive off the main thread.
     */
    private void show(final String call, final int code, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultText.append(call + ": " + code + " " + message + "\n");
            }
        });
    }
}
