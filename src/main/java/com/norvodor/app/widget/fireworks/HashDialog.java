/*
 * Bottom sheet that shows a round number and a hash value, with an input field for searching any
 * hash and buttons to search the shown hash or copy it. Actions go to the caller's HashListener
 * and are skipped when it is null. setRate displays a rate in hundredths with two decimals,
 * colored by whether it exceeds 1.
 */
package com.norvodor.app.widget.fireworks;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.util.UiUtil;

public class HashDialog extends BottomSheetDialog {

    private final TextView rateView;
    /**
     * Set by a long press on the input and consumed by the next text change, so text that arrives
     * after a long press brings up the keyboard.
     */
    private boolean hasLongPressed = false;

    public HashDialog(Context context, long roundNumber, String hashValue, HashListener listener) {
        super(context);
        final View view = View.inflate(getContext(), R.layout.dialog_fireworks_hash, null);
        setContentView(view);

        final TextView roundNumberView = (TextView) findViewById(R.id.dialog_fireworks_hash_round);
        roundNumberView.setText(String.valueOf(roundNumber));

        final TextView hashValueView = (TextView) findViewById(R.id.dialog_fireworks_hash_value);
        hashValueView.setText(hashValue);

        final EditText editText = (EditText) findViewById(R.id.dialog_fireworks_hash_edittext);
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                hasLongPressed = true;
                // Returning false lets the EditText run its own long-press handling as well.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hasLongPressed) {
                    hasLongPressed = false;
                    SystemUtil.showKeyboard(editText);
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action with non-blank text triggers a search, after which
            // the keyboard is hidden with a delay. Returning false keeps the default action
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                final String text = editText.getText().toString();
                if (!FormatUtil.isBlank(text)) {
                    listener.onSearch(HashDialog.this, text);
                    SystemUtil.hideKeyboardDelayed(editText);
                }
            }

            return false;
        });
        editText.setOnClickListener(v -> { });


        findViewById(R.id.dialog_fireworks_hash_search).setOnClickListener(v -> {
            // Puts the shown hash into the field before searching, so the field matches the
            // search.
            editText.setText(hashValue);
            if (listener != null)
                listener.onSearch(HashDialog.this, hashValue);
        });
        findViewById(R.id.dialog_fireworks_hash_copy).setOnClickListener(v -> {
            if (listener != null)
                listener.onCopy(hashValue);
        });

        rateView = (TextView) findViewById(R.id.dialog_fireworks_hash_rate);

        setOnCancelListener(dialog -> dismiss());

        // Peek height is 430 dp converted to pixels, set on the sheet container, which is the
        // content view's parent.
        BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(UiUtil.dpToPixels(getContext(), 430));
    }

    public void setRate(long rate) {
        // Rate 250 becomes 2.50 in the accent color. Rate 100 gives 1.00 in black, since only
        // values above 1 get the accent. Formatting follows the default locale.
        final float value = rate / 100.0f;
        if (value > 1)
            rateView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_e51937));
        else
            rateView.setTextColor(ContextCompat.getColor(getContext(), R.color.named_black));
        rateView.setText(String.format("%.2f", value));
    }

    public interface HashListener {
        void onSearch(HashDialog dialog, String hashValue);

        void onCopy(String hashValue);
    }
}
