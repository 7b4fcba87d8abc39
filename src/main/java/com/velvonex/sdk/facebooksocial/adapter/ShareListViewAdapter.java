package com.velvonex.sdk.facebooksocial.adapter;

import android.content.Context;

/**
 * Rows of the share tab: the server's "share" data array, in the same rows as the like tab.
 */
public class ShareListViewAdapter extends LikeListViewAdapter {

    public ShareListViewAdapter(Context context) {
        super(context);
    }
}
