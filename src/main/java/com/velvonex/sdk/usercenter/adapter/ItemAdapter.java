/*
 * Feeds a RecyclerView from a list of UserCenterItem. onCreateViewHolder inflates the row layout
 * and caches its TextView in a ViewHolder, onBindViewHolder fills in the label and sets the click
 * handler, and getItemCount reads the size of that same list. setItems swaps the list and triggers
 * a full rebind. The click handler reads the listener field only when a row is clicked, so a
 * listener set after binding still receives clicks.
 */
package com.velvonex.sdk.usercenter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonex.sdk.usercenter.R;
import com.velvonex.sdk.usercenter.bean.UserCenterItem;

import java.util.ArrayList;

/**
 * One row per user center item, showing its label. A click reports the row's position to the
 * listener, when one is set.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<UserCenterItem> mItems;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public ItemAdapter(Context context, ArrayList<UserCenterItem> items) {
        mContext = context;
        // A null list becomes an empty one, so getItemCount and binding never see null.
        mItems = items == null ? new ArrayList<UserCenterItem>() : items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public UserCenterItem getItem(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.
        return mItems.get(position);
    }

    public void setItems(ArrayList<UserCenterItem> items) {
        mItems = items == null ? new ArrayList<UserCenterItem>() : items;
        // The whole list may differ, so every row is rebound rather than notifying single changes.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.velvonex_uc_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.text.setText(mItems.get(position).getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read when the row is clicked, not when it is bound, so a row
                    // that moved reports where it is now. It can be RecyclerView.NO_POSITION (-1),
                    // which getItem would reject.
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.velvonex_uc_item_text);
        }
    }
}
