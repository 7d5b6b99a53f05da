/*
 * Keeps the end compound drawable in step with focus and text. Each constructor calls init, which
 * loads and sizes the icon. onTextChanged and onFocusChanged then recompute whether the icon
 * shows, and onTouchEvent reads the same slot to decide whether a touch hits the button.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norvodor.app.R;

/**
 * EditText with a clear button at its end, shown while it is focused and holds text; tapping the
 * button empties the field.
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.abc_ic_clear_material);
        // setCompoundDrawables uses the bounds a drawable already has, so the icon is sized to its
        // intrinsic width and height once here.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot, index 2, changes; the other three drawables are passed back as they
        // were.
        setCompoundDrawables(drawables[0], drawables[1], isFocused() && length() > 0 ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The super constructor sets the text before init() has run.
        if (clearDrawable != null) updateClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch hits the button when the icon is shown and x is no further left than the icon's
        // width from the right padding; for example, width 400, padding 16 and icon 48 give x >=
        // 336. Every action there is consumed, but only ACTION_UP clears.
        if (getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
