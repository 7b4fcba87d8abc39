package com.velvonex.sdk.facebooksocial.event;

import android.content.Context;

import com.velvonex.sdk.db.EventBean;
import com.velvonex.sdk.db.EventDao;
import com.velvonex.sdk.facebooksocial.util.Log;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Records the Facebook social dialog's events (codes 1 to 9, obj a map with "context", "user_id"
 * and "user_name") as event rows of type 1. On 13 (obj the Context, when the dialog stops) it
 * reports the unsent rows and marks them sent on 315.
 */
public class EventObserver implements IObserver {

    private static final int SEND_EVENT = 13;
    private static final int TYPE = Constants.EventType.FACEBOOK_SOCIAL;

    /**
     * Event names by code; index 0 is unused.
     */
    private static final String[] NAMES = {null,
            "invite_pv", "invite_success", "invite_cancel", "invite_fail",
            "share_pv", "share_success", "share_fail", "share_cancel",
            "like_pv"};

    @Override
    public void update(IObservable observable, EventMessage message) {
        if (message == null) {
            return;
        }
        if (message.what >= 1 && message.what < NAMES.length && message.obj instanceof Map) {
            saveEvent((Map<?, ?>) message.obj, NAMES[message.what]);
        } else if (message.what == SEND_EVENT && message.obj instanceof Context) {
            sendEvent((Context) message.obj);
        }
    }

    private void saveEvent(Map<?, ?> params, String eventName) {
        Log.d("facebooksocial EventObserver saveEvent eventName = " + eventName);
        Context context = (Context) params.get("context");
        EventBean eventBean = new EventBean();
        eventBean.setUid((String) params.get("user_id"));
        eventBean.setUserName((String) params.get("user_name"));
        eventBean.setName(eventName);
        eventBean.setType(TYPE);
        EventDao.getInstance(context).add(eventBean);
    }

    /**
     * Each record is {"event_name", "user_id", "user_name", "time"}. Nothing is sent when no row
     * is waiting.
     */
    private void sendEvent(Context context) {
        final EventDao dao = EventDao.getInstance(context);
        final List<EventBean> beans = dao.prepareSendData(TYPE);
        if (beans.isEmpty()) {
            return;
        }
        JSONArray records = new JSONArray();
        try {
            for (EventBean bean : beans) {
                JSONObject record = new JSONObject();
                record.put("event_name", bean.getName());
                record.put("user_id", bean.getUid());
                record.put("user_name", bean.getUserName());
                record.put("time", String.valueOf(bean.getCreateTime()));
                records.put(record);
            }
        } catch (JSONException e) {
            com.velvonex.sdk.utils.Log.e("facebooksocial EventObserver sendEvent, " + e.getMessage());
            return;
        }
        VelvonexHttpHelper.notifyFacebookActivityReport(context, records, new ApiCallBack<FacebookResult>() {
            @Override
            public void onFinished(int statusCode, FacebookResult data) {
                // Only 315 marks the reported rows sent; they are kept for the next stop otherwise.
                if (statusCode == 315) {
                    for (EventBean bean : beans) {
                        bean.setIsSend(1);
                        dao.update(bean);
                    }
                }
            }
        });
    }
}
