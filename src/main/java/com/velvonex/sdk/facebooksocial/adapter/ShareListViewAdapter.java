package com.velvonex.sdk.facebooksocial.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvonex.sdk.facebooksocial.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the share tab: each item of the server's "share" data array is an activity
 * {"title", "reward", "progress", "target"}: the title above its reward and progress.
 */
public class ShareListViewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private JSONArray mData = new JSONArray();

    public ShareListViewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void updateData(JSONArray data) {
        mData = data == null ? new JSONArray() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int position) {
        return mData.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.velvonex_facebook_activity_item, parent, false);
        }
        JSONObject item = mData.optJSONObject(position);
        ((TextView) convertView.findViewById(R.id.velvonex_activity_title))
                .setText(item == null ? "" : item.optString("title"));
        ((TextView) convertView.findViewById(R.id.velvonex_activity_progress))
                .setText(item == null ? "" : mContext.getString(R.string.velvonex_facebook_activity_progress,
                        item.optString("reward"), item.optInt("progress"), item.optInt("target")));
        return convertView;
    }
}
