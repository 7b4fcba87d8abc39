package com.velvonex.sdk.facebooksocial.adapter;

import android.content.Context;

/**
 * Rows of the invite tab: the server's "invite" data array, in the same rows as the like tab.
 */
public class InviteListViewAdapter extends LikeListViewAdapter {

    public InviteListViewAdapter(Context context) {
        super(context);
    }
}
