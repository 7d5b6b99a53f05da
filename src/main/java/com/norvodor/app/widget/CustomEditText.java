package com.norvodor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Chat input field of the game screens; the chat presenter sets its key, focus and editor-action
 * listeners.
 */
public class CustomEditText extends EditText {

    /**
     * Only the layout-inflation constructor is given, so the view is created from layouts.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
