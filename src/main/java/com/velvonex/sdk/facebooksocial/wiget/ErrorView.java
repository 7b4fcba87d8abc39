/*
 * A RelativeLayout inflates the error layout into itself and forwards taps on its refresh button
 * to one optional listener.
 */
package com.velvonex.sdk.facebooksocial.wiget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velvonex.sdk.facebooksocial.R;

public class ErrorView extends RelativeLayout implements View.OnClickListener {

    private Button mRefresh;
    /**
     * Only one listener is held, and each set call replaces the previous one.
     */
    private OnRefreshButtonClickListener mOnRefreshButtonClickListener;

    public interface OnRefreshButtonClickListener {
        void onClick();
    }

    public void setOnRefreshButtonClickListener(OnRefreshButtonClickListener onRefreshButtonClickListener) {
        mOnRefreshButtonClickListener = onRefreshButtonClickListener;
    }

    public ErrorView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the parent attaches the layout's children directly to this view, which
        // is why findViewById on the next line can find the button.
        LayoutInflater.from(getContext()).inflate(R.layout.error_view, this);

        mRefresh = findViewById(R.id.refresh_button);
        mRefresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the tap is ignored.
        if (R.id.refresh_button == v.getId() && mOnRefreshButtonClickListener != null) {
            mOnRefreshButtonClickListener.onClick();
        }
    }
}
