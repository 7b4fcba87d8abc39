/*
 * Records pay event messages as pay-type rows in the local event table and uploads them on
 * request. It follows the same steps as AccountEventObserver. update switches on the message's
 * what value, and saveEvent stores a named row using the Context in message.obj. sendEvent reads
 * back pay rows, sends them as one statistics request and marks them sent on status 317.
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

public class PayEventObserver implements IObserver {

    @Override
    public void update(IObservable o, EventMessage message) {
        // SEND_EVENT is -1, so it cannot clash with the recorded pay codes 0 to 12. Any value
        // without a case is ignored, and each recorded code is paired with the Name constant of
        // the same field name.
        switch (message.what) {
            case PayEvent.Code.SEND_EVENT:
                sendEvent(message);
                break;
            case PayEvent.Code.RECHARGE_PV:
                saveEvent(message, PayEvent.Name.RECHARGE_PV);
                break;
            case PayEvent.Code.RECHARGE_PAYMENT_METHOD_DONE:
                saveEvent(message, PayEvent.Name.RECHARGE_PAYMENT_METHOD_DONE);
                break;
            case PayEvent.Code.RECHARGE_PAYMENT_AMOUNT_DONE:
                saveEvent(message, PayEvent.Name.RECHARGE_PAYMENT_AMOUNT_DONE);
                break;
            case PayEvent.Code.RECHARGE_PINCODE_DONE:
                saveEvent(message, PayEvent.Name.RECHARGE_PINCODE_DONE);
                break;
            case PayEvent.Code.RECHARGE_SERIAL_DONE:
                saveEvent(message, PayEvent.Name.RECHARGE_SERIAL_DONE);
                break;
            case PayEvent.Code.RECHARGE_SUBMIT_CLICK:
                saveEvent(message, PayEvent.Name.RECHARGE_SUBMIT_CLICK);
                break;
            case PayEvent.Code.RECHARGE_SUBMIT_SUCCESS:
                saveEvent(message, PayEvent.Name.RECHARGE_SUBMIT_SUCCESS);
                break;
            case PayEvent.Code.RECHARGE_FAILURE:
                saveEvent(message, PayEvent.Name.RECHARGE_FAILURE);
                break;
            case PayEvent.Code.RECORD_PV:
                saveEvent(message, PayEvent.Name.RECORD_PV);
                break;
            case PayEvent.Code.RECORD_REFRESH_DOWN:
                saveEvent(message, PayEvent.Name.RECORD_REFRESH_DOWN);
                break;
            case PayEvent.Code.RECORD_REFRESH_UP:
                saveEvent(message, PayEvent.Name.RECORD_REFRESH_UP);
                break;
            case PayEvent.Code.ORDER_STATUS:
                saveEvent(message, PayEvent.Name.ORDER_STATUS);
                break;
            case PayEvent.Code.MEMBER_DELETE:
                saveEvent(message, PayEvent.Name.MEMBER_DELETE);
                break;
        }
    }

    /**
     * A null UserInfo or User is swapped for an empty one, so the row is still written. A
     * message.obj that is not a Context throws ClassCastException at the cast.
     */
    private void saveEvent(EventMessage message, String eventName) {
        Log.d("PayEventObserver", "saveEvent eventName = " + eventName);
        Context context = (Context) message.obj;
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
        // This must stay the same constant that sendEvent passes to prepareSendData, or sendEvent
        // will query a different type from the one written here.
        eventBean.setType(Constants.EventType.PAY);
        eventDao.add(eventBean);
    }

    /**
     * run() is called directly on the anonymous Runnable, so the whole body executes synchronously
     * on the thread that delivered the message.
     */
    private void sendEvent(final EventMessage eventMessage) {
        new Runnable() {
            @Override
            public void run() {
                final Context context = (Context) eventMessage.obj;
                final EventDao dao = EventDao.getInstance(context);
                // The pay type keeps these rows apart from the account rows.
                final List<EventBean> beans = dao.prepareSendData(Constants.EventType.PAY);
                // Each row becomes one click carrying its create time as a decimal string and its
                // name as the event tag. An empty list still produces a request with no clicks.
                Model model = new Model(context);
                for (EventBean bean :
                        beans) {
                    Model.Click click = new Model.Click();
                    click.setClick_time(String.valueOf(bean.getCreateTime()));
                    click.setEvent_tag(bean.getName());
                    model.getClicks().add(click);
                }
                // The callback captures dao and beans and only looks at the status code.
                VelvonexHttpHelper.sendStatistics(context, model, new ApiCallBack<LoginResult>() {
                    @Override
                    public void onFinished(int status, LoginResult result) {
                        // On 317, every bean from this request gets is_send 1 and is written back
                        // one row at a time; any other status leaves the table unchanged.
                        if (317 == status) {
                            for (EventBean bean : beans) {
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
