/*
 * Stand-in for the float-menu library (com.yw.game.floatmenu) that no registry serves: a small
 * working replacement written from FloatView's use alone. It adds the logo view to the
 * WindowManager, lets it be dragged, docks it to the nearer side edge on release, and on a tap
 * opens the menu of that side (the subclass's openMenu swaps logo and menu views) or closes it.
 */
package com.yw.game.floatmenu.customfloat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public abstract class BaseFloatView<T> {

    /** Sides as openMenu and closeMenu take them. */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    protected T items;
    protected WindowManager wManager;
    protected WindowManager.LayoutParams wmParams;
    protected View logoView;
    protected View leftView;
    protected View rightView;

    private Context mContext;
    private int hintLocation = LEFT;
    private boolean isMenuOpen;
    private boolean isDragging;
    private float downX;
    private float downY;
    private int downParamsX;
    private int downParamsY;
    private final int touchSlop;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    isDragging = false;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (isMenuOpen || (!isDragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop)) {
                        return true;
                    }
                    if (!isDragging) {
                        startDragging();
                    }
                    wmParams.x = downParamsX + (int) dx;
                    wmParams.y = downParamsY + (int) dy;
                    wManager.updateViewLayout(logoView, wmParams);
                    draggingLogoViewOffset(logoView, true, event.getRawX() < screenWidth() / 2f, dx);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        dock();
                    } else if (isMenuOpen) {
                        isMenuOpen = false;
                        closeMenu(hintLocation);
                    } else {
                        isMenuOpen = true;
                        openMenu(hintLocation);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (isDragging) {
                        dock();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    // Tied to the Activity: the float goes when the Activity is destroyed.
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == mContext) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                onDestroy();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /**
     * With an Activity context the views are application windows of that Activity (no overlay
     * permission needed); otherwise they are overlay windows.
     */
    public BaseFloatView(Context context, T items) {
        mContext = context;
        this.items = items;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        if (isApplictionDialog()) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        wmParams.y = context.getResources().getDisplayMetrics().heightPixels / 3;

        LayoutInflater inflater = LayoutInflater.from(context);
        leftView = getLeftView(inflater, touchListener);
        rightView = getRightView(inflater, touchListener);
        logoView = getLogoView(inflater);
        logoView.setOnTouchListener(touchListener);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * True when the float is an application window of the Activity it was made with.
     */
    public boolean isApplictionDialog() {
        return mContext instanceof Activity;
    }

    /**
     * Adds the logo, docked to its edge. Does nothing while the logo or a menu is shown.
     */
    public void show() {
        if (logoView.getParent() != null || leftView.getParent() != null || rightView.getParent() != null) {
            return;
        }
        isMenuOpen = false;
        wManager.addView(logoView, wmParams);
        logoView.post(new Runnable() {
            @Override
            public void run() {
                shrink();
            }
        });
        if (isApplictionDialog()) {
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Removes whichever of logo and menus is shown.
     */
    public void dismiss() {
        for (View view : new View[]{logoView, leftView, rightView}) {
            if (view.getParent() != null) {
                wManager.removeViewImmediate(view);
            }
        }
        isMenuOpen = false;
        if (isApplictionDialog()) {
            ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private void startDragging() {
        isDragging = true;
        resetLogoViewSize(hintLocation, logoView);
        if (hintLocation == RIGHT) {
            wmParams.x = screenWidth() - logoView.getWidth() - wmParams.x;
        }
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        downParamsX = wmParams.x;
        downParamsY = wmParams.y;
    }

    // Docks to the nearer side edge; a right dock is anchored to the right so the menu opens inward.
    private void dock() {
        isDragging = false;
        hintLocation = wmParams.x + logoView.getWidth() / 2 < screenWidth() / 2 ? LEFT : RIGHT;
        wmParams.gravity = Gravity.TOP | (hintLocation == LEFT ? Gravity.LEFT : Gravity.RIGHT);
        wmParams.x = 0;
        wManager.updateViewLayout(logoView, wmParams);
        shrink();
    }

    private void shrink() {
        if (hintLocation == LEFT) {
            shrinkLeftLogoView(logoView);
        } else {
            shrinkRightLogoView(logoView);
        }
    }

    private int screenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    protected abstract View getLeftView(LayoutInflater inflater, View.OnTouchListener touchListener);

    protected abstract View getRightView(LayoutInflater inflater, View.OnTouchListener touchListener);

    protected abstract View getLogoView(LayoutInflater inflater);

    /** Undoes the shrink when a drag starts. */
    protected abstract void resetLogoViewSize(int hintLocation, View logoView);

    public abstract void shrinkLeftLogoView(View logoView);

    public abstract void shrinkRightLogoView(View logoView);

    /** While dragging: isDragging, whether the finger is on the left half, and the x moved. */
    protected abstract void draggingLogoViewOffset(View logoView, boolean isDragging, boolean isLeftHalf, float offset);

    protected abstract void openMenu(int hintLocation);

    protected abstract void closeMenu(int hintLocation);

    public abstract void leftViewOpened(View leftView);

    public abstract void rightViewOpened(View rightView);

    public abstract void leftOrRightViewClosed(View logoView);

    protected abstract void onDestroy();

    public abstract void setItems(T items);
}
