/*
 * Rejects a whole insertion if any character is a surrogate or an OTHER_SYMBOL, which covers most
 * emoji, by returning an empty string; returning null keeps the insertion.
 */
package com.norvodor.app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class UnsupportedCharFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (; start < end; start++) {
            int type = Character.getType(source.charAt(start));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }
        return null;
    }

}
