/*
 * Turns account event messages into rows in the local event table and uploads those rows on
 * request. update reads the message's what value. Each code in its switch except SEND_EVENT goes
 * to saveEvent with its matching AccountEvent.Name, and SEND_EVENT goes to sendEvent. Both paths
 * take the Android Context from message.obj and reach storage through EventDao, so whoever posts
 * the message must put a Context there. Rows carry the account event type, which is how sendEvent
 * reads back its own rows and marks them sent once the server answers with status 317.
 */
package com.velvonex.sdk.event;

import android.content.Context;

import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.db.EventBean;
import com.velvonex.sdk.db.EventDao;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.List;

/**
 * Holds no fields. Each call works only from the message and the objects it looks up, so one
 * instance can serve any number of messages.
 */
public class AccountEventObserver implements IObserver {

    @Override
    public void update(IObservable o, EventMessage message) {
        // A what value with no case here is ignored silently, so a new AccountEvent code needs a
        // case here before this observer stores it.
        switch (message.what) {
            // Each case passes the Name constant that shares its Code's field name. Pairing a code
            // with the wrong name would store events under the wrong tag without any error.
            case AccountEvent.Code.NEW_LOGIN_PV:
                saveEvent(message, AccountEvent.Name.NEW_LOGIN_PV);
                break;
            case AccountEvent.Code.NEW_LOGIN_GUEST:
                saveEvent(message, AccountEvent.Name.NEW_LOGIN_GUEST);
                break;
            case AccountEvent.Code.NEW_LOGIN_FACEBOOK:
                saveEvent(message, AccountEvent.Name.NEW_LOGIN_FACEBOOK);
                break;
            case AccountEvent.Code.NEW_LOGIN_GOOGLE:
                saveEvent(message, AccountEvent.Name.NEW_LOGIN_GOOGLE);
                break;
            case AccountEvent.Code.NEW_LOGIN_MEMBER:
                saveEvent(message, AccountEvent.Name.NEW_LOGIN_MEMBER);
                break;
            case AccountEvent.Code.CHANGE_ACCOUNT:
                saveEvent(message, AccountEvent.Name.CHANGE_ACCOUNT);
                break;
            case AccountEvent.Code.CHANGE_FACEBOOK:
                saveEvent(message, AccountEvent.Name.CHANGE_FACEBOOK);
                break;
            case AccountEvent.Code.CHANGE_GOOGLE:
                saveEvent(message, AccountEvent.Name.CHANGE_GOOGLE);
                break;
            case AccountEvent.Code.CHANGE_EMAIL:
                saveEvent(message, AccountEvent.Name.CHANGE_EMAIL);
                break;
            case AccountEvent.Code.BIND_NOTICE:
                saveEvent(message, AccountEvent.Name.BIND_NOTICE);
                break;
            case AccountEvent.Code.BIND_NOW:
                saveEvent(message, AccountEvent.Name.BIND_NOW);
                break;
            case AccountEvent.Code.BIND_LATER:
                saveEvent(message, AccountEvent.Name.BIND_LATER);
                break;
            case AccountEvent.Code.BIND_FACEBOOK:
                saveEvent(message, AccountEvent.Name.BIND_FACEBOOK);
                break;
            case AccountEvent.Code.BIND_SUCCESS_FACEBOOK:
                saveEvent(message, AccountEvent.Name.BIND_SUCCESS_FACEBOOK);
                break;
            case AccountEvent.Code.BIND_GOOGLE:
                saveEvent(message, AccountEvent.Name.BIND_GOOGLE);
                break;
            case AccountEvent.Code.BIND_SUCCESS_GOOGLE:
                saveEvent(message, AccountEvent.Name.BIND_SUCCESS_GOOGLE);
                break;
            case AccountEvent.Code.BIND_EMAIL:
                saveEvent(message, AccountEvent.Name.BIND_EMAIL);
                break;
            case AccountEvent.Code.BIND_SUCCESS_EMAIL:
                saveEvent(message, AccountEvent.Name.BIND_SUCCESS_EMAIL);
                break;
            case AccountEvent.Code.BIND_SKIP_SELECT:
                saveEvent(message, AccountEvent.Name.BIND_SKIP_SELECT);
                break;
            case AccountEvent.Code.BIND_SKIP_BINDEMAIL:
                saveEvent(message, AccountEvent.Name.BIND_SKIP_BINDEMAIL);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_PV:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_PV);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_ENTER:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_ENTER);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_SUCCESS:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_SUCCESS);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_FORGOT:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_FORGOT);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_CHANGE:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_CHANGE);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_SERVICE:
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_SERVICE);
                break;
            case AccountEvent.Code.MEMBER_REGISTER_PV:
                saveEvent(message, AccountEvent.Name.MEMBER_REGISTER_PV);
                break;
            case AccountEvent.Code.MEMBER_REGISTER_SUCCESS:
                saveEvent(message, AccountEvent.Name.MEMBER_REGISTER_SUCCESS);
                break;
            case AccountEvent.Code.FORGOT_PV:
                saveEvent(message, AccountEvent.Name.FORGOT_PV);
                break;
            case AccountEvent.Code.FORGOT_SUCCESS:
                saveEvent(message, AccountEvent.Name.FORGOT_SUCCESS);
                break;
            case AccountEvent.Code.FORGOT_CLICK_SERVICE:
                saveEvent(message, AccountEvent.Name.FORGOT_CLICK_SERVICE);
                break;
            case AccountEvent.Code.CHANGE_PV:
                saveEvent(message, AccountEvent.Name.CHANGE_PV);
                break;
            case AccountEvent.Code.CHANGE_SUCCESS:
                saveEvent(message, AccountEvent.Name.CHANGE_SUCCESS);
                break;
            case AccountEvent.Code.SERVICE_PV:
                saveEvent(message, AccountEvent.Name.SERVICE_PV);
                break;
            case AccountEvent.Code.LOGOUT_PV:
                saveEvent(message, AccountEvent.Name.LOGOUT_PV);
                break;
            case AccountEvent.Code.LOGOUT_UPGRADE:
                saveEvent(message, AccountEvent.Name.LOGOUT_UPGRADE);
                break;
            case AccountEvent.Code.LOGOUT_LOGOUT:
                saveEvent(message, AccountEvent.Name.LOGOUT_LOGOUT);
                break;
            case AccountEvent.Code.LOGOUT_BIND_ABANDON:
                saveEvent(message, AccountEvent.Name.LOGOUT_BIND_ABANDON);
                break;
            case AccountEvent.Code.LOGOUT_BIND_FACEBOOK:
                saveEvent(message, AccountEvent.Name.LOGOUT_BIND_FACEBOOK);
                break;
            case AccountEvent.Code.LOGOUT_BIND_GOOGLE:
                saveEvent(message, AccountEvent.Name.LOGOUT_BIND_GOOGLE);
                break;
            case AccountEvent.Code.LOGOUT_BIND_MEMBER:
                saveEvent(message, AccountEvent.Name.LOGOUT_BIND_MEMBER);
                break;
            // Stores nothing; it starts an upload of the stored account rows.
            case AccountEvent.Code.SEND_EVENT:
                sendEvent(message);
                break;
            case AccountEvent.Code.OLD_LOGIN_GUEST:
                saveEvent(message, AccountEvent.Name.OLD_LOGIN_GUEST);
                break;
            case AccountEvent.Code.OLD_LOGIN_FACEBOOK:
                saveEvent(message, AccountEvent.Name.OLD_LOGIN_FACEBOOK);
                break;
            case AccountEvent.Code.OLD_LOGIN_GOOGLE:
                saveEvent(message, AccountEvent.Name.OLD_LOGIN_GOOGLE);
                break;
            case AccountEvent.Code.OLD_LOGIN_MEMBER:
                saveEvent(message, AccountEvent.Name.OLD_LOGIN_MEMBER);
                break;
            case AccountEvent.Code.NEW_SELECT_GUEST:
                saveEvent(message, AccountEvent.Name.NEW_SELECT_GUEST);
                break;
            case AccountEvent.Code.NEW_SELECT_GOOGLE:
                saveEvent(message, AccountEvent.Name.NEW_SELECT_GOOGLE);
                break;
            case AccountEvent.Code.NEW_SELECT_FACEBOOK:
                saveEvent(message, AccountEvent.Name.NEW_SELECT_FACEBOOK);
                break;
            case AccountEvent.Code.CHANGE_ACCOUNT_FACEBOOK:
                saveEvent(message, AccountEvent.Name.CHANGE_ACCOUNT_FACEBOOK);
                break;
            case AccountEvent.Code.CHANGE_ACCOUNT_GOOGLE:
                saveEvent(message, AccountEvent.Name.CHANGE_ACCOUNT_GOOGLE);
                break;
            case AccountEvent.Code.CHANGE_ACCOUNT_MEMBER:
                saveEvent(message, AccountEvent.Name.CHANGE_ACCOUNT_MEMBER);
                break;
            case AccountEvent.Code.CHANGE_SELECT_FACEBOOK:
                saveEvent(message, AccountEvent.Name.CHANGE_SELECT_FACEBOOK);
                break;
            case AccountEvent.Code.CHANGE_SELECT_GOOGLE:
                saveEvent(message, AccountEvent.Name.CHANGE_SELECT_GOOGLE);
                break;
            case AccountEvent.Code.CHANGE_SELECT_MEMBER:
                saveEvent(message, AccountEvent.Name.CHANGE_SELECT_MEMBER);
                break;
            case AccountEvent.Code.BIND_SELECT:
                saveEvent(message, AccountEvent.Name.BIND_SELECT);
                break;
            case AccountEvent.Code.BIND_EMAIL_PV:
                saveEvent(message, AccountEvent.Name.BIND_EMAIL_PV);
                break;
            case AccountEvent.Code.MEMBER_LOGIN_FAIL :
                saveEvent(message, AccountEvent.Name.MEMBER_LOGIN_FAIL);
                break;
            case AccountEvent.Code.MEMBER_REGISTER_GET :
                saveEvent(message, AccountEvent.Name.MEMBER_REGISTER_GET);
                break;
            case AccountEvent.Code.MEMBER_REGISTER_SUBMIT :
                saveEvent(message, AccountEvent.Name.MEMBER_REGISTER_SUBMIT);
                break;
            case AccountEvent.Code.LOGIN_TERMS :
                saveEvent(message, AccountEvent.Name.LOGIN_TERMS);
                break;
            case AccountEvent.Code.LOGIN_AGREE_ENTER :
                saveEvent(message, AccountEvent.Name.LOGIN_AGREE_ENTER);
                break;
        }
    }

    /**
     * Builds one EventBean from the current account and saves it. Missing user data does not stop
     * the write: a null UserInfo or User is replaced by a fresh empty object, so the row still
     * gets whatever uid and user name those defaults return.
     */
    private void saveEvent(EventMessage message, String eventName) {
        Log.d("AccountEventObserver", "saveEvent eventName = " + eventName);
        // message.obj must be a Context; any other object makes this cast throw ClassCastException
        // before anything is stored.
        Context context = (Context) message.obj;
        // Both lookups go through AccountManager.newInstance with the same context. The uid comes
        // from User and the user name from UserInfo.
        UserInfo userInfo = AccountManager.newInstance(context).getUserInfo();
        User user = AccountManager.newInstance(context).getUser();
        if (null == userInfo) {
            userInfo = new UserInfo();
        }
        if (null == user) {
            user = new User();
        }
        EventDao eventDao = EventDao.getInstance(context);
        EventBean eventBean = new EventBean();
        eventBean.setUid(user.getUid());
        eventBean.setUserName(userInfo.getUserName());
        eventBean.setName(eventName);
        // sendEvent filters on the ACCOUNT type, so this must stay the same constant that
        // sendEvent passes to prepareSendData.
        eventBean.setType(Constants.EventType.ACCOUNT);
        // Only uid, user name, name and type are set here before the bean goes to EventDao.add.
        eventDao.add(eventBean);
    }

    /**
     * Reads the account rows that prepareSendData returns and packs them into one statistics
     * request. On status 317 it flags each of those rows as sent.
     */
    private void sendEvent(final EventMessage eventMessage) {
        // Calling run() directly on the anonymous Runnable executes the body at once on the
        // caller's thread. No thread or executor is involved, so any blocking in the database read
        // is felt by the caller.
        new Runnable() {
            @Override
            public void run() {
                final Context context = (Context) eventMessage.obj;
                // dao and beans are final because the anonymous callback reads them when the
                // response arrives.
                final EventDao dao = EventDao.getInstance(context);
                // The type must match the one written by saveEvent.
                final List<EventBean> beans = dao.prepareSendData(Constants.EventType.ACCOUNT);
                // One Model carries every row as a click. If prepareSendData returns an empty
                // list, the request is still sent with no clicks.
                Model model = new Model(context);
                for (EventBean bean :
                        beans) {
                    Model.Click click = new Model.Click();
                    // The stored create time is sent as its decimal string, so a long of 1500
                    // becomes "1500".
                    click.setClick_time(String.valueOf(bean.getCreateTime()));
                    click.setEvent_tag(bean.getName());
                    model.getClicks().add(click);
                }
                // Only the status passed to onFinished is used; the LoginResult is ignored.
                VelvonexHttpHelper.sendStatistics(context, model, new ApiCallBack<LoginResult>() {
                    @Override
                    public void onFinished(int status, LoginResult result) {
                        // Only status 317 marks rows as sent; any other status changes nothing in
                        // the table.
                        if (317 == status) {
                            for (EventBean bean : beans) {
                                // Sets the in-memory bean first, then persists it with dao.update,
                                // one update per row. Rows inserted after prepareSendData ran are
                                // not in this list and stay untouched.
                                bean.setIsSend(1);
                                dao.update(bean);
                            }
                        }
                    }
                });
            }
        }.run();
    }
}
