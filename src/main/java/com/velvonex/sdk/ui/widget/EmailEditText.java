package com.velvonex.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velvonex.sdk.fanti.R;

/**
 * Email input with an optional clear icon at its right end; a tap on the icon empties the field.
 */
public class EmailEditText extends EditText {

    private Drawable mClearIcon;

    public EmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearIcon = getResources().getDrawable(R.drawable.velvonex_account_clear_icon);
        mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release over the shown icon clears; any other touch edits as usual.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearIcon.getIntrinsicWidth()) {
            setText("");
            setClearIconVisible(false);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
