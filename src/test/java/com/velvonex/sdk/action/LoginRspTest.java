package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.db.EventBean;
import com.velvonex.sdk.db.EventDao;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.stubserver.StandInServer;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** onLoginRsp: the user stored, the login event, the malicious-refund notice for a flagged user, the float window. */
@RunWith(RobolectricTestRunner.class)
public class LoginRspTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginRspStoresUserAndShowsRefundNoticeWhenFlagged() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        assertEquals(0, floatViews(game));
        Activity index = PlatformLoginTest.openIndex(game);
        index.findViewById(com.velvonex.sdk.fanti.R.id.facebook_img).performClick();
        PlatformLoginTest.feed(index, Activity.RESULT_OK, PlatformLoginTest.facebookResult(index, "fb-10"));
        PlatformLoginTest.waitFor(index);
        SdkTestSupport.returnResult(game, index);
        // the example calls onLoginRsp after login 0: not flagged, no notice; the float window shows
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginStatistics() == 1;
            }
        });
        assertEquals("fb-10", AccountManager.newInstance(game).getUser().getUid());
        assertEquals(1, floatViews(game));
        Dialog before = ShadowDialog.getLatestDialog();

        server.setMaliciousRefund("fb-10", true);
        User user = new User();
        user.setUid("fb-10");
        user.setSessionId(AccountManager.newInstance(game).getUserInfo().getTempToken());
        VelvonexSDK.newInstance().onLoginRsp(user);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice.findViewById(com.velvonex.sdk.fanti.R.id.confirm));
        notice.findViewById(com.velvonex.sdk.fanti.R.id.confirm).performClick();
        assertFalse(notice.isShowing());
        assertEquals(2, loginStatistics());
        boolean entered = false;
        for (EventBean row : EventDao.getInstance(game).prepareSendData(2)) {
            entered |= "member_login_enter".equalsIgnoreCase(row.getName()) && "fb-10".equals(row.getUid());
        }
        assertTrue(entered);
    }

    private int loginStatistics() {
        int n = 0;
        for (JsonObject body : server.statistics()) {
            n += body.toString().contains("\"event\":\"login\"") ? 1 : 0;
        }
        return n;
    }

    /** The float window's views: the only windows that let touches outside them through. */
    static int floatViews(Activity game) {
        int n = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            n += (((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0 ? 1 : 0;
        }
        return n;
    }
}
