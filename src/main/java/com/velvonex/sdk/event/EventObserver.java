/*
 * Listens for event messages and either records a tracking event locally or uploads the recorded
 * ones. update maps the message code to a tag from Event.Name and passes it to saveEvent, which
 * looks up the current account through AccountManager and adds a row of type 1 to the EventDao
 * store. The SEND_EVENT code instead calls sendEvent, which reads the type 1 rows, packs them into
 * a Model and posts them with VelvonexHttpHelper.sendStatistics. Every message must carry an
 * Android Context in obj, which both paths use to reach the account, the store and the HTTP
 * helper.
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
import com.velvonex.sdk.utils.Log;

import java.util.List;

/**
 * Holds no fields, so one instance can serve any number of messages; the state it touches lives in
 * EventDao and AccountManager.
 */
public class EventObserver implements IObserver {

    @Override
    public void update(IObservable o, EventMessage msg) {
        // The switch has no default branch, so a message whose what matches none of the cases is
        // ignored without logging or error.
        switch (msg.what) {
            // 新登录
            case Event.Code.NEW_LOGIN_PV:
                saveEvent(msg, Event.Name.NEW_LOGIN_PV);
                break;
            case Event.Code.NEW_LOGIN_GUEST:
                saveEvent(msg, Event.Name.NEW_LOGIN_GUEST);
                break;
            case Event.Code.NEW_LOGIN_FACEBOOK:
                saveEvent(msg, Event.Name.NEW_LOGIN_FACEBOOK);
                break;
            case Event.Code.NEW_LOGIN_GOOGLE:
                saveEvent(msg, Event.Name.NEW_LOGIN_GOOGLE);
                break;
            case Event.Code.NEW_LOGIN_MEMBER:
                saveEvent(msg, Event.Name.NEW_LOGIN_MEMBER);
                break;
            // 切换账号
            case Event.Code.CHANGE_ACCOUNT:
                saveEvent(msg, Event.Name.CHANGE_ACCOUNT);
                break;
            case Event.Code.CHANGE_FACEBOOK:
                saveEvent(msg, Event.Name.CHANGE_FACEBOOK);
                break;
            case Event.Code.CHANGE_GOOGLE:
                saveEvent(msg, Event.Name.CHANGE_GOOGLE);
                break;
            case Event.Code.CHANGE_EMAIL:
                saveEvent(msg, Event.Name.CHANGE_EMAIL);
                break;
            // 绑定通知
            case Event.Code.BIND_NOTICE:
                saveEvent(msg, Event.Name.BIND_NOTICE);
                break;
            case Event.Code.BIND_NOW:
                saveEvent(msg, Event.Name.BIND_NOW);
                break;
            case Event.Code.BIND_LATER:
                saveEvent(msg, Event.Name.BIND_LATER);
                break;
            case Event.Code.BIND_FACEBOOK:
                saveEvent(msg, Event.Name.BIND_FACEBOOK);
                break;
            case Event.Code.BIND_SUCCESS_FACEBOOK:
                saveEvent(msg, Event.Name.BIND_SUCCESS_FACEBOOK);
                break;
            case Event.Code.BIND_GOOGLE:
                saveEvent(msg, Event.Name.BIND_GOOGLE);
                break;
            case Event.Code.BIND_SUCCESS_GOOGLE:
                saveEvent(msg, Event.Name.BIND_SUCCESS_GOOGLE);
                break;
            case Event.Code.BIND_EMAIL:
                saveEvent(msg, Event.Name.BIND_EMAIL);
                break;
            case Event.Code.BIND_SUCCESS_EMAIL:
                saveEvent(msg, Event.Name.BIND_SUCCESS_EMAIL);
                break;
            case Event.Code.BIND_SKIP_SELECT:
                saveEvent(msg, Event.Name.BIND_SKIP_SELECT);
                break;
            case Event.Code.BIND_SKIP_BINDEMAIL:
                saveEvent(msg, Event.Name.BIND_SKIP_BINDEMAIL);
                break;
            // 会员登录
            case Event.Code.MEMBER_LOGIN_PV:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_PV);
                break;
            case Event.Code.MEMBER_LOGIN_ENTER:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_ENTER);
                break;
            case Event.Code.MEMBER_LOGIN_SUCCESS:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_SUCCESS);
                break;
            case Event.Code.MEMBER_LOGIN_FORGOT:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_FORGOT);
                break;
            case Event.Code.MEMBER_LOGIN_CHANGE:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_CHANGE);
                break;
            case Event.Code.MEMBER_LOGIN_SERVICE:
                saveEvent(msg, Event.Name.MEMBER_LOGIN_SERVICE);
                break;
            case Event.Code.MEMBER_REGISTER_PV:
                saveEvent(msg, Event.Name.MEMBER_REGISTER_PV);
                break;
            case Event.Code.MEMBER_REGISTER_SUCCESS:
                saveEvent(msg, Event.Name.MEMBER_REGISTER_SUCCESS);
                break;
            // 忘记密码
            case Event.Code.FORGOT_PV:
                saveEvent(msg, Event.Name.FORGOT_PV);
                break;
            case Event.Code.FORGOT_SUCCESS:
                saveEvent(msg, Event.Name.FORGOT_SUCCESS);
                break;
            case Event.Code.FORGOT_CLICK_SERVICE:
                saveEvent(msg, Event.Name.FORGOT_CLICK_SERVICE);
                break;
            // 修改密码
            case Event.Code.CHANGE_PV:
                saveEvent(msg, Event.Name.CHANGE_PV);
                break;
            case Event.Code.CHANGE_SUCCESS:
                saveEvent(msg, Event.Name.CHANGE_SUCCESS);
                break;
            // 联系客服
            case Event.Code.SERVICE_PV:
                saveEvent(msg, Event.Name.SERVICE_PV);
                break;
            // 切换账号
            case Event.Code.LOGOUT_PV:
                saveEvent(msg, Event.Name.LOGOUT_PV);
                break;
            case Event.Code.LOGOUT_UPGRADE:
                saveEvent(msg, Event.Name.LOGOUT_UPGRADE);
                break;
            case Event.Code.LOGOUT_LOGOUT:
                saveEvent(msg, Event.Name.LOGOUT_LOGOUT);
                break;
            case Event.Code.LOGOUT_BIND_ABANDON:
                saveEvent(msg, Event.Name.LOGOUT_BIND_ABANDON);
                break;
            case Event.Code.LOGOUT_BIND_FACEBOOK:
                saveEvent(msg, Event.Name.LOGOUT_BIND_FACEBOOK);
                break;
            case Event.Code.LOGOUT_BIND_GOOGLE:
                saveEvent(msg, Event.Name.LOGOUT_BIND_GOOGLE);
                break;
            case Event.Code.LOGOUT_BIND_MEMBER:
                saveEvent(msg, Event.Name.LOGOUT_BIND_MEMBER);
                break;
            // SEND_EVENT is the only case that does not store an event; it triggers an upload of
            // the stored ones instead.
            case Event.Code.SEND_EVENT:
                sendEvent(msg);
                break;

            //新老账户
            case Event.Code.OLD_LOGIN_GUEST:
                saveEvent(msg, Event.Name.OLD_LOGIN_GUEST);
                break;
            case Event.Code.OLD_LOGIN_FACEBOOK:
                saveEvent(msg, Event.Name.OLD_LOGIN_FACEBOOK);
                break;
            case Event.Code.OLD_LOGIN_GOOGLE:
                saveEvent(msg, Event.Name.OLD_LOGIN_GOOGLE);
                break;
            case Event.Code.OLD_LOGIN_MEMBER:
                saveEvent(msg, Event.Name.OLD_LOGIN_MEMBER);
                break;
        }
    }

    /**
     * 记录事件到数据库
     *
     * @param msg
     * @param eventName
     */
    private void saveEvent(final EventMessage msg, final String eventName) {
        Log.d(EventObserver.class.getSimpleName(), "saveEvent eventName = " + eventName);
        // obj must be a Context; any other non-null object makes this cast throw
        // ClassCastException before anything is stored.
        Context context = (Context) msg.obj;
        // The account is read at the moment each event fires, so a row carries the uid and user
        // name of whoever is signed in then, not at upload time.
        UserInfo userInfo = AccountManager.newInstance(context).getUserInfo();
        User user = AccountManager.newInstance(context).getUser();

        // When either lookup returns null, a freshly constructed object is used so the getters
        // below do not throw; the event is still stored, with whatever uid and user name a new
        // User and UserInfo report.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        if (user == null) {
            user = new User();
        }

        EventDao eventDao = EventDao.getInstance(context);
        EventBean eventBean = new EventBean();
        eventBean.setUid(user.getUid());
        eventBean.setUserName(userInfo.getUserName());
        eventBean.setName(eventName);
        // Type 1 matches the value sendEvent passes to prepareSendData, which links the rows
        // stored here to that upload, so the two values should be changed together.
        eventBean.setType(1);
        eventDao.add(eventBean);
    }

    /**
     * 上传埋点信息
     *
     * @param msg
     */
    private void sendEvent(final EventMessage msg) {
        // The Runnable is invoked with run() directly, not handed to a Thread or executor, so the
        // read from EventDao and the sendStatistics call happen synchronously on the thread that
        // delivered the message.
        new Runnable() {
            @Override
            public void run() {
                Context context = (Context) msg.obj;
                final EventDao eventDao = EventDao.getInstance(context);
                // The rows are read once into lists, and the callback later marks exactly these
                // beans, so events stored after this read are not marked by this upload.
                final List<EventBean> lists = eventDao.prepareSendData(1);
                Model model = new Model(context);
                // Each stored row becomes one Click, with its creation time as a string for
                // click_time and its name, one of the Event.Name tags, for event_tag. With an
                // empty list no clicks are added, but sendStatistics is still called.
                for (EventBean eventBean : lists) {
                    Model.Click click = new Model.Click();
                    click.setClick_time(String.valueOf(eventBean.getCreateTime()));
                    click.setEvent_tag(eventBean.getName());
                    model.getClicks().add(click);
                }
                VelvonexHttpHelper.sendStatistics(context, model, new ApiCallBack<LoginResult>() {
                    @Override
                    public void onFinished(int code, LoginResult obj) {
                        // 317: 上报成功，标记为已发送
                        if (code == 317) {
                            // Each captured bean is flagged and written back with its own update
                            // call.
                            for (EventBean eventBean : lists) {
                                eventBean.setIsSend(1);
                                eventDao.update(eventBean);
                            }
                        }
                    }
                });
            }
        }.run();

    }

}
