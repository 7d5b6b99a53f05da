package com.norvodor.app.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvodor.app.R;

/**
 * TextInputLayout that shows a helper text under its field. The helper text gives way to the
 * error text while errors are enabled and comes back when they are turned off.
 */
public class HelperTextInputLayout extends TextInputLayout {

    private CharSequence helperText;
    private boolean helperTextEnabled = false;
    private TextView helperView;

    public HelperTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text is kept while helper text is disabled and shown once it is enabled.
     */
    public void setHelperText(CharSequence helperText) {
        this.helperText = helperText;
        updateHelperView();
    }

    public boolean isHelperTextEnabled() {
        return helperTextEnabled;
    }

    public void setHelperTextEnabled(boolean enabled) {
        if (helperTextEnabled == enabled) {
            return;
        }

        if (enabled) {
            // A new view each time helper text is enabled, since disabling removes and drops the
            // old one.
            helperView = new TextView(getContext());
            TextViewCompat.setTextAppearance(helperView, R.style.TextAppearance_Design_Hint);
            // Lined up with the text of the field, as the error text is.
            if (getEditText() != null) {
                ViewCompat.setPaddingRelative(helperView, ViewCompat.getPaddingStart(getEditText()), 0,
                        ViewCompat.getPaddingEnd(getEditText()), 0);
            }
            addView(helperView);
        } else {
            removeView(helperView);
            helperView = null;
        }
        helperTextEnabled = enabled;
        updateHelperView();
    }

    @Override
    public void setErrorEnabled(boolean enabled) {
        super.setErrorEnabled(enabled);
        // Called after super, so isErrorEnabled() already reports the new state when visibility is
        // chosen.
        updateHelperView();
    }

    private void updateHelperView() {
        // Null while helper text is disabled; text set meanwhile is kept and applied once it is
        // enabled.
        if (helperView == null) {
            return;
        }

        helperView.setText(helperText);
        // Also hidden when the helper text is null or empty, not only while errors are enabled.
        helperView.setVisibility(!isErrorEnabled() && !TextUtils.isEmpty(helperText) ? VISIBLE : GONE);
    }
}
