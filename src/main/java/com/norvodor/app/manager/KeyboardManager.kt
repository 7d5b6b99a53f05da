/*
 * Looks up the system input method service from any given context and returns it typed as
 * InputMethodManager, caching nothing.
 */
package com.norvodor.app.manager

import android.content.Context
import android.view.inputmethod.InputMethodManager

class KeyboardManager {
    companion object {
        fun getInputMethodManager(context: Context): InputMethodManager {
            return context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
    }
}
