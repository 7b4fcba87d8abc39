/*
 * Shows the user-center entries as a floating menu on top of the BaseFloatView base class. A logo
 * view sits in the window until openMenu swaps it for the left or right menu layout, which then
 * slides in. closeMenu slides the menu out and puts the logo back when the animation ends. Both
 * menu layouts share one ItemAdapter, which getLeftView creates, so getLeftView must run before
 * getRightView or setItems. Tapping an entry opens WebActivity with that entry's web URL.
 */
package com.velvonex.sdk.usercenter.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velvonex.sdk.usercenter.R;
import com.velvonex.sdk.usercenter.adapter.ItemAdapter;
import com.velvonex.sdk.usercenter.bean.UserCenterItem;
import com.velvonex.sdk.usercenter.ui.WebActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.yw.game.floatmenu.customfloat.BaseFloatView;

import java.util.ArrayList;

public class FloatView extends BaseFloatView<ArrayList<UserCenterItem>> implements  View.OnClickListener {

    /**
     * Created in getLeftView and reused by the right layout, so both menus show the same list and
     * share one click listener.
     */
    private ItemAdapter itemAdapter;

    public FloatView(Context context, ArrayList<UserCenterItem> items) {
        super(context, items);
    }

    @Override
    protected View getLeftView(LayoutInflater inflater, View.OnTouchListener onTouchListener) {
        View view = inflater.inflate(R.layout.layout_menu_left, null);
        ImageView logoIv = view.findViewById(R.id.logo);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The entries are laid out in a single horizontal row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        itemAdapter = new ItemAdapter(getContext(), items);
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Log.d("position = " + position);
                Intent intent = new Intent(getContext(), WebActivity.class);
                // The URL comes from the item at the tapped position in the adapter's current
                // list, so it follows any later setItems call.
                intent.putExtra(Constants.ParamsKey.USER_CENTER_URL, itemAdapter.getItem(position).getViewUrl());
                getContext().startActivity(intent);
            }
        });
        // Touches on the menu's logo go to the listener the base class supplies.
        logoIv.setOnTouchListener(onTouchListener);
        return view;
    }

    @Override
    protected View getRightView(LayoutInflater inflater, View.OnTouchListener onTouchListener) {
        View view = inflater.inflate(R.layout.layout_menu_right, null);
        ImageView logoIv = view.findViewById(R.id.logo);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Reusing the adapter gives the right menu the click handling set up in getLeftView.
        recyclerView.setAdapter(itemAdapter);
        logoIv.setOnTouchListener(onTouchListener);
        return view;
    }

    @Override
    protected View getLogoView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.layout_menu_logo, null);
    }

    @Override
    protected void resetLogoViewSize(int hintLocation, View logoView) {
        // Undoes any shrink translation, scaling or running animation on the logo, whichever side
        // it is on; hintLocation is not used.
        logoView.clearAnimation();
        logoView.setTranslationX(0f);
        logoView.setScaleX(1f);
        logoView.setScaleY(1f);
    }

    @Override
    public void shrinkLeftLogoView(View logoView) {
        // Moves the logo half its width to the left using integer division, so a width of 101
        // gives a translationX of -50.
        logoView.setTranslationX(-logoView.getWidth() / 2);
    }

    @Override
    public void shrinkRightLogoView(View logoView) {
        logoView.setTranslationX(logoView.getWidth() / 2);
    }

    @Override
    protected void draggingLogoViewOffset(View logoView, boolean isDragging, boolean isLeftHalf, float offset) {

    }

    @Override
    protected void openMenu(final int hintLocation) {
        try {
            wManager.removeViewImmediate(logoView);
            // Only 1 selects the right menu; any other value opens the left. The logo is removed
            // first, so the window holds either the logo or a menu, both placed with the same
            // wmParams.
            if (hintLocation == 1) {
                wManager.addView(rightView, wmParams);
                rightViewOpened(rightView);
            } else {
                wManager.addView(leftView, wmParams);
                leftViewOpened(leftView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void closeMenu(final int hintLocation) {
        try {
            ObjectAnimator animator;
            // Here only 0 selects the left menu and any other value the right, so openMenu and
            // closeMenu agree only for 0 and 1.
            if (hintLocation == 0) {
                View menuView = leftView.findViewById(R.id.menu);
                // Slides the menu from its rest position to one full width off to the left; a
                // width of 300 ends at -300.
                animator = ObjectAnimator.ofFloat(menuView, "translationX", 0, -menuView.getWidth());
            } else {
                View menuView = rightView.findViewById(R.id.menu);
                animator = ObjectAnimator.ofFloat(menuView, "translationX", 0, menuView.getWidth());
            }
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator);
            // Uses the same 200 ms as the opening slides.
            set.setDuration(200);
            set.start();
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The swap waits for the animation to end so the slide-out is visible.
                        // Removing the menu by the same hintLocation keeps it paired with the view
                        // that openMenu added.
                        wManager.removeViewImmediate(hintLocation == 0 ? leftView : rightView);
                        wManager.addView(logoView, wmParams);
                        leftOrRightViewClosed(logoView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void leftViewOpened(View leftView) {
        View menuView = leftView.findViewById(R.id.menu);
        // Mirror of the left close: the menu starts one width off to the left and slides to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuView, "translationX", -menuView.getWidth(), 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(200);
        set.start();
    }

    @Override
    public void rightViewOpened(View rightView) {
        View menuView = rightView.findViewById(R.id.menu);
        // Starts one width off to the right and slides back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuView, "translationX", menuView.getWidth(), 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(200);
        set.start();
    }

    @Override
    public void leftOrRightViewClosed(View logoView) {

    }

    @Override
    protected void onDestroy() {
        // Dismisses only when both checks pass; otherwise nothing is done.
        if (isApplictionDialog() && getContext() instanceof Activity) {
            dismiss();
        }
    }

    @Override
    public void setItems(ArrayList<UserCenterItem> items) {
        // Updates the base-class list and the shared adapter together, so tapped positions map to
        // the new items.
        this.items = items;
        itemAdapter.setItems(items);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

}
