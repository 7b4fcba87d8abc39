package com.velvonex.sdk.facebooksocial.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows each view of the list as one page. After setViews, pages no longer in the list are
 * dropped on notifyDataSetChanged and the new ones are added.
 */
public class MyPagerAdapter extends PagerAdapter {

    private List<View> mViews;

    public MyPagerAdapter(Context context, List<View> views) {
        mViews = views;
    }

    public void setViews(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews == null ? 0 : mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int position = mViews.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }
}
