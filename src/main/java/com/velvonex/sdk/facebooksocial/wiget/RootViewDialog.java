/*
 * A dialog with a three-page pager for like, share and invite shows loading placeholders, then
 * fetches activity data from the server and fills the three list pages, or puts refresh error
 * views in their place. The like, share and invite buttons record which action was asked for in
 * facebookCode. The dialog then makes sure a Facebook login exists and matches the current
 * account, binding the account when needed, and runs that action once the check or the login
 * callback succeeds. Share and invite results post events through EventObservable, report a
 * success back to the server, which can trigger a data reload, and are then handed to the game's
 * callback. Showing the dialog, changing pages and stopping also post events.
 */
package com.velvonex.sdk.facebooksocial.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.share.widget.LikeView;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.facebooksocial.R;
import com.velvonex.sdk.facebooksocial.action.FacebookSocialAction;
import com.velvonex.sdk.facebooksocial.adapter.InviteListViewAdapter;
import com.velvonex.sdk.facebooksocial.adapter.LikeListViewAdapter;
import com.velvonex.sdk.facebooksocial.adapter.MyPagerAdapter;
import com.velvonex.sdk.facebooksocial.adapter.ShareListViewAdapter;
import com.velvonex.sdk.facebooksocial.event.EventObservable;
import com.velvonex.sdk.facebooksocial.util.Log;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.widget.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootViewDialog extends Dialog implements View.OnClickListener,
        ErrorView.OnRefreshButtonClickListener, ViewPagerIndicator.ViewPagerListener {

    /**
     * These codes are kept in facebookCode to remember which button started the login check; the
     * starting value 0 matches none of them.
     */
    private enum FacebookCode{
        Like(1),
        Share(2),
        Invite(3);
        private int code;

        private FacebookCode(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    private RoleInfo mRoleInfo;
    // the game's callback: each share and invite result is passed on to it
    private ApiCallBack<FacebookResult> mCallBack;
    private ILogin login;

    private ViewPagerIndicator mViewPagerIndicator;
    private MyViewPager myViewPager;
    private MyPagerAdapter myPagerAdapter;

    private ListView mLikeListView;
    private LikeListViewAdapter mLikeListViewAdapter;

    private ListView mShareListView;
    private ShareListViewAdapter mShareListViewAdapter;

    private ListView mInviteListView;
    private InviteListViewAdapter mInviteListViewAdapter;

    private LikeView mFacebookLikeView;
    private Button mFacebookLikeButton;
    private Button mFacebookShareButton;
    private Button mFacebookInviteButton;

    private ShareData mShareData;
    private InviteData mInviteData;

    private ImageView mClose;
    private Context mContext;

    /**
     * Set in onClick before the check chain starts and read when it finishes; the value is never
     * reset, so a later successful login or bind reruns the last chosen action.
     */
    private int facebookCode = 0;

    // Result of a share (300-302) or invite (308-310) request
    private ApiCallBack<FacebookResult> innerCallBack = new ApiCallBack<FacebookResult>() {
        // Only the success codes 300 and 308 also report the action to the server and show a
        // toast; 301, 302, 309 and 310 only post an event, and any other code posts nothing.
        @Override
        public void onFinished(int code, FacebookResult data) {
            Log.d("RootViewDialog innerCallBack onFinished statusCode :" + code);
            switch (code) {
                case 300:
                    notifyObservers(getEventMessage(6));
                    notifyFacebookActivity("share");
                    UIUtil.showLongToast(mContext, R.string.velvonex_facebook_share_success);
                    break;
                case 301:
                    notifyObservers(getEventMessage(8));
                    break;
                case 302:
                    notifyObservers(getEventMessage(7));
                    break;
                case 308:
                    notifyObservers(getEventMessage(2));
                    notifyFacebookActivity("invite");
                    UIUtil.showLongToast(mContext, R.string.velvonex_facebook_invite_success);
                    break;
                case 309:
                    notifyObservers(getEventMessage(4));
                    break;
                case 310:
                    notifyObservers(getEventMessage(3));
                    break;
                default:
                    break;
            }
            // The game callback receives every code, including unlisted ones, after the events
            // have been posted.
            if (mCallBack != null) {
                mCallBack.onFinished(code, data);
            }
        }
    };

    private ApiCallBack<LoginResult> mFacebookLoginCallBack = new ApiCallBack<LoginResult>() {
        // Shared by the Facebook login started in checkFacebookToken and by bindAccount in
        // checkIsFacebookAccount. Code 16 sends the logged-in user's open id through the account
        // check, and code 0 resumes the recorded action.
        @Override
        public void onFinished(int code, LoginResult data) {
            // Hidden for every code because the binding path shows a progress dialog before
            // bindAccount is called.
            DialogHelper.hideProgressDialog();
            switch (code) {
                case 16:
                    checkIsFacebookAccount(data.getUserInfo().getOpenId());
                    break;
                case 17:
                    UIUtil.showLongToast(mContext, R.string.velvonex_facebook_login_fail);
                    break;
                case 1:
                    UIUtil.showLongToast(mContext, data.getMessage());
                    break;
                case 0:
                    // Like has no SDK call here: the placeholder button is swapped for the
                    // LikeView, and the user is asked to press again.
                    if(facebookCode == FacebookCode.Share.code) {
                        share();
                    } else if(facebookCode == FacebookCode.Invite.code) {
                        invite();
                    } else if(facebookCode == FacebookCode.Like.code) {
                        UIUtil.showLongToast(mContext, R.string.velvonex_facebook_press_like_again);
                        mFacebookLikeView.setVisibility(View.VISIBLE);
                        mFacebookLikeButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The context is kept for toasts, server requests and account lookups; all views are built
     * later in onCreate.
     */
    public RootViewDialog(Context context) {
        super(context, R.style.velvonex_facebook_root_view_dialog_style);
        mContext = context;
    }

    /**
     * Holds the handle from the last Facebook login started by checkFacebookToken; it is null
     * until such a login has been started.
     */
    public ILogin getLogin() {
        return login;
    }

    /**
     * Filled from the server's share block; while it is null, share() does nothing.
     */
    private class ShareData {
        String contentTitle;
        String contentDesc;
        String contentUrl;
        String imageUrl;
    }

    private class InviteData {
        String title;
        String message;
    }

    /**
     * The role is passed to every server request made here, starting with the fetch in onCreate,
     * so it should be set before the dialog is shown.
     */
    public void setRoleInfo(RoleInfo roleInfo) {
        mRoleInfo = roleInfo;
    }

    public void setCallBack(ApiCallBack<FacebookResult> callBack) {
        mCallBack = callBack;
    }

    /**
     * Reports a completed share or invite; on reply code 313 the activity data is fetched again so
     * the list pages update, and any other reply is ignored.
     */
    public void notifyFacebookActivity(String state) {
        VelvonexHttpHelper.notifyFacebookActivity(mContext, mRoleInfo, state, new ApiCallBack<FacebookResult>() {
            @Override
            public void onFinished(int code, FacebookResult data) {
                if (code == 313) {
                    requestServerData();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Posts the same event code that selecting page 0 posts, since the pager starts on that
        // page.
        notifyObservers(getEventMessage(9));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.root_view);
        // The order matters: initVariable finds and inflates the views, the adapters need the list
        // views, initView creates the pager adapter that requestServerData later fills, and the
        // listeners need the buttons.
        initVariable();
        initListViewAdapter();
        initView();
        initListener();
        requestServerData();
    }

    /**
     * All three pages become error views, and each one routes its refresh tap to onClick(), so a
     * retry can start from any page.
     */
    private void handleErrorResult() {
        List<View> list = new ArrayList<>();
        ErrorView errorView1 = new ErrorView(getContext());
        ErrorView errorView2 = new ErrorView(getContext());
        ErrorView errorView3 = new ErrorView(getContext());
        errorView1.setOnRefreshButtonClickListener(this);
        errorView2.setOnRefreshButtonClickListener(this);
        errorView3.setOnRefreshButtonClickListener(this);
        list.add(errorView1);
        list.add(errorView2);
        list.add(errorView3);
        myPagerAdapter.setViews(list);
        myPagerAdapter.notifyDataSetChanged();
    }

    private void requestServerData() {
        VelvonexHttpHelper.getFacebookActivitiesData(mContext, mRoleInfo,
                new ApiCallBack<FacebookResult>() {
                    @Override
                    public void onFinished(int code, FacebookResult data) {
                        // Only 311 carries usable data; every other code switches the pager to
                        // error views.
                        if (code == 311) {
                            handleServerData(data.getFacebookData());
                        } else {
                            handleErrorResult();
                        }
                    }
                });
    }

    /**
     * A missing top-level key aborts the sections after it, for example no "share" skips both
     * share and invite. The three list views are still installed, so the pager shows whatever was
     * filled.
     */
    private void handleServerData(JSONObject jsonObject) {
        try {
            handleLikeData(jsonObject.getJSONObject("like"));
            handleShareData(jsonObject.getJSONObject("share"));
            handleInviteData(jsonObject.getJSONObject("invite"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<View> views = new ArrayList<>();
        views.add(mLikeListView);
        views.add(mShareListView);
        views.add(mInviteListView);

        myPagerAdapter.setViews(views);
        myPagerAdapter.notifyDataSetChanged();
    }

    private void handleLikeData(JSONObject jsonObject) {
        try {
            Log.d("handleLikeData, data = " + jsonObject.toString());
            // The link points the native LikeView at a page; if it is missing, neither the list
            // nor the LikeView is updated.
            String link = jsonObject.getString("like_fans_link");
            Log.d("link = " + jsonObject.getString("like_fans_link"));
            JSONArray data = jsonObject.getJSONArray("data");
            mLikeListViewAdapter.updateData(data);
            mFacebookLikeView.setObjectIdAndType(link, LikeView.ObjectType.PAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleShareData(JSONObject jsonObject) {
        try {
            Log.d("handleShareData, data = " + jsonObject.toString());
            JSONArray data = jsonObject.getJSONArray("data");
            // The list is filled before the share fields are read, and mShareData is created
            // before they are, so a missing field leaves the list filled and mShareData non-null
            // with the later fields unset.
            mShareListViewAdapter.updateData(data);

            mShareData = new ShareData();
            mShareData.contentTitle = jsonObject.getString("share_title");
            mShareData.contentDesc = jsonObject.getString("share_content");
            mShareData.contentUrl = jsonObject.getString("share_content_link");
            mShareData.imageUrl = jsonObject.getString("share_picture_link");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleInviteData(JSONObject jsonObject) {
        try {
            Log.d("handleInviteData, data = " + jsonObject.toString());
            // As with share, the list is updated first and mInviteData exists as soon as the
            // fields start being read.
            JSONArray data = jsonObject.getJSONArray("data");
            mInviteListViewAdapter.updateData(data);
            mInviteData = new InviteData();
            mInviteData.title = jsonObject.getString("invite_title");
            mInviteData.message = jsonObject.getString("invite_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a Facebook token exists and its user id equals the stored account's open id;
     * with no token it is false, and the placeholder like button is shown instead of the LikeView.
     */
    private boolean isFacebookAccount() {
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getUserId()
                .equals(AccountManager.newInstance(mContext).getUserInfo().getOpenId());
    }

    private void initView() {
        mViewPagerIndicator.setViewPager(myViewPager);

        // One placeholder per page keeps the pager at three pages until the server data or the
        // error views replace them.
        List<View> views = new ArrayList<>();
        views.add(View.inflate(getContext(), R.layout.loading_view, null));
        views.add(View.inflate(getContext(), R.layout.loading_view, null));
        views.add(View.inflate(getContext(), R.layout.loading_view, null));

        myPagerAdapter = new MyPagerAdapter(getContext(), views);
        myViewPager.setPagingEnabled(true);
        myViewPager.setAdapter(myPagerAdapter);

        mFacebookLikeView.setLikeViewStyle(LikeView.Style.BUTTON);

        if (isFacebookAccount()) {
            mFacebookLikeView.setVisibility(View.VISIBLE);
            mFacebookLikeButton.setVisibility(View.INVISIBLE);
        } else {
            mFacebookLikeView.setVisibility(View.INVISIBLE);
            mFacebookLikeButton.setVisibility(View.VISIBLE);
        }
    }

    private void initVariable() {
        myViewPager = findViewById(R.id.view_pager);
        mViewPagerIndicator = findViewById(R.id.indicator);
        mClose = findViewById(R.id.close);

        // Inflated without a parent because these lists are not part of the dialog layout; they
        // become pager pages once the data arrives.
        mLikeListView = (ListView) getLayoutInflater().inflate(R.layout.like_list_view, null);
        mShareListView = (ListView) getLayoutInflater().inflate(R.layout.share_list_view, null);
        mInviteListView = (ListView) getLayoutInflater().inflate(R.layout.invite_list_view, null);

        mFacebookLikeView = findViewById(R.id.facebook_like_view);
        mFacebookLikeButton = findViewById(R.id.facebook_like_button);
        mFacebookShareButton = findViewById(R.id.facebook_share_button);
        mFacebookInviteButton = findViewById(R.id.facebook_invite_button);
    }

    private void initListener() {
        mClose.setOnClickListener(this);
        mFacebookLikeButton.setOnClickListener(this);
        mFacebookShareButton.setOnClickListener(this);
        mFacebookInviteButton.setOnClickListener(this);
        mViewPagerIndicator.setViewPagerListener(this);
    }

    private void initListViewAdapter() {
        mLikeListViewAdapter = new LikeListViewAdapter(getContext());
        mLikeListView.setAdapter(mLikeListViewAdapter);
        mShareListViewAdapter = new ShareListViewAdapter(getContext());
        mShareListView.setAdapter(mShareListViewAdapter);
        mInviteListViewAdapter = new InviteListViewAdapter(getContext());
        mInviteListView.setAdapter(mInviteListViewAdapter);
    }

    @Override
    public void onClick(View v) {
        // Each action button only records its action and starts the token check; the action itself
        // runs when that chain succeeds.
        int id = v.getId();
        if (id == R.id.close) {
            dismiss();
        } else if (id == R.id.facebook_share_button) {
            facebookCode = FacebookCode.Share.getCode();
            checkFacebookToken();
        } else if (id == R.id.facebook_invite_button) {
            facebookCode = FacebookCode.Invite.getCode();
            checkFacebookToken();
        } else if (id == R.id.facebook_like_button) {
            facebookCode = FacebookCode.Like.getCode();
            checkFacebookToken();
        }
    }

    private void share() {
        // With no share data parsed yet, a tap ends silently.
        if (mShareData == null) {
            return;
        }
        String contentUrl = mShareData.contentUrl;
        String contentTitle = mShareData.contentTitle;
        String contentDescription = mShareData.contentDesc;
        String photoUrl = mShareData.imageUrl;
        FacebookSocialAction.getInstance().share(contentUrl, contentTitle, contentDescription,
                photoUrl, innerCallBack);
    }

    private void invite() {
        // With no invite data parsed yet, the invite is skipped without notice.
        if (mInviteData == null) {
            return;
        }
        FacebookSocialAction.getInstance().inviteFriend(mInviteData.title,
                mInviteData.message, null, innerCallBack);
    }

    /**
     * Refresh from an error view: the loading placeholders come back first, then the data is
     * fetched again.
     */
    @Override
    public void onClick() {
        List<View> views = new ArrayList<>();
        views.add(View.inflate(getContext(), R.layout.loading_view, null));
        views.add(View.inflate(getContext(), R.layout.loading_view, null));
        views.add(View.inflate(getContext(), R.layout.loading_view, null));
        myPagerAdapter.setViews(views);
        myPagerAdapter.notifyDataSetChanged();

        requestServerData();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switchButton(position);
    }

    /**
     * The like control follows isFacebookAccount on every page. The share button shows only on
     * page 1 and the invite button only on page 2, and each page posts its own event (9, 5 or 1).
     * Any other position changes nothing.
     */
    private void switchButton(int index) {
        switch (index) {
            case 0:
                if (isFacebookAccount()) {
                    mFacebookLikeView.setVisibility(View.VISIBLE);
                    mFacebookLikeButton.setVisibility(View.INVISIBLE);
                } else {
                    mFacebookLikeView.setVisibility(View.INVISIBLE);
                    mFacebookLikeButton.setVisibility(View.VISIBLE);
                }
                mFacebookShareButton.setVisibility(View.INVISIBLE);
                mFacebookInviteButton.setVisibility(View.INVISIBLE);
                notifyObservers(getEventMessage(9));
                break;
            case 1:
                if (isFacebookAccount()) {
                    mFacebookLikeView.setVisibility(View.VISIBLE);
                    mFacebookLikeButton.setVisibility(View.INVISIBLE);
                } else {
                    mFacebookLikeView.setVisibility(View.INVISIBLE);
                    mFacebookLikeButton.setVisibility(View.VISIBLE);
                }
                mFacebookShareButton.setVisibility(View.VISIBLE);
                mFacebookInviteButton.setVisibility(View.INVISIBLE);
                notifyObservers(getEventMessage(5));
                break;
            case 2:
                if (isFacebookAccount()) {
                    mFacebookLikeView.setVisibility(View.VISIBLE);
                    mFacebookLikeButton.setVisibility(View.INVISIBLE);
                } else {
                    mFacebookLikeView.setVisibility(View.INVISIBLE);
                    mFacebookLikeButton.setVisibility(View.VISIBLE);
                }
                mFacebookShareButton.setVisibility(View.INVISIBLE);
                mFacebookInviteButton.setVisibility(View.VISIBLE);
                notifyObservers(getEventMessage(1));
                break;
        }
    }

    /**
     * Every message carries the context and the current user's id and name, read from
     * AccountManager on each call.
     */
    private EventMessage getEventMessage(final int eventCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("context", mContext);
        map.put("user_id", AccountManager.newInstance(mContext).getUser().getUid());
        map.put("user_name", AccountManager.newInstance(mContext).getUser().getName());
        return new EventMessage(eventCode, map);
    }

    /**
     * All events go through the shared EventObservable, so its default EventObserver receives them
     * along with any added observers.
     */
    private void notifyObservers(EventMessage message) {
        EventObservable.getInstance().notifyObservers(message);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unlike the other events, this one carries the context itself instead of the user map.
        notifyObservers(new EventMessage(13, getContext()));
    }

    private void checkFacebookToken() {
        Log.d("RootViewDialog checkFacebookToken");
        // With no token, a Facebook login is started, and its result arrives in
        // mFacebookLoginCallBack; otherwise the current token's user id goes straight to the
        // account check.
        if(AccessToken.getCurrentAccessToken() == null) {
            Model model = new Model(mContext);
            login = ActionClassConfiguration.newInstance().getAccountAction().login(mContext, model, Constants.LoginType.FACEBOOK, mFacebookLoginCallBack);
        } else {
            checkIsFacebookAccount(AccessToken.getCurrentAccessToken().getUserId());
        }
    }

    // A non-Facebook account gets the Facebook identity bound to it first
    private void checkIsFacebookAccount(String openId){
        Log.d("RootViewDialog checkIsFacebookAccount");
        // A Facebook-type account only needs its open id compared. Any other account is bound to
        // the Facebook open id, using its user name as both user name and nickname, and a bind
        // result of code 0 resumes the recorded action.
        if(AccountManager.newInstance(mContext).getUserInfo().getUserType() == Constants.UserType.FACEBOOK) {
            checkFacebookOpenId(openId);
        } else {
            DialogHelper.showProgressDialog(mContext, R.string.velvonex_bind_account_process);
            Model model = new Model(mContext);
            model.getUser().setUser_from("facebook");
            model.getUser().setUser_type(Constants.UserType.FACEBOOK);
            model.getUser().setUser_name(AccountManager.newInstance(mContext).getUserInfo().getUserName());
            model.getUser().setNick_name(AccountManager.newInstance(mContext).getUserInfo().getUserName());
            model.getUser().setOpenid(openId);
            ActionClassConfiguration.newInstance().getAccountAction().bindAccount(mContext, model, mFacebookLoginCallBack);
        }
    }

    /**
     * The stored account's open id must equal the Facebook id. If they differ, an error toast is
     * shown and no action runs, so a device logged into another Facebook user cannot share for
     * this account.
     */
    private void checkFacebookOpenId(String openId) {
        Log.d("RootViewDialog checkFacebookOpenId");
        if(AccountManager.newInstance(mContext).getUserInfo().getOpenId().equals(openId)) {
            if(facebookCode == FacebookCode.Share.code) {
                share();
            } else if (facebookCode == FacebookCode.Invite.code) {
                invite();
            } else if (facebookCode == FacebookCode.Like.code) {
                UIUtil.showLongToast(mContext, R.string.velvonex_facebook_press_like_again);
                mFacebookLikeView.setVisibility(View.VISIBLE);
                mFacebookLikeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            UIUtil.showLongToast(mContext, R.string.velvonex_facebook_error_account);
        }
    }
}
