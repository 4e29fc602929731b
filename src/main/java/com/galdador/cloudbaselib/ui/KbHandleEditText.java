/*
 * An EditText that opens the soft keyboard on itself after taking focus, and closes it by its
 * window token before giving focus up.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText that can open and close the soft keyboard for itself.
 */
public class KbHandleEditText extends EditText {

    public KbHandleEditText(Context context) {
        super(context);
    }

    public KbHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KbHandleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showSoftKeyBoard() {
        // Focus comes first because the input method shows input only for the focused view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed by this view's window token, so it also closes when another view
        // asked for it.
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // Focus is cleared after hiding, so the closed keyboard is not reopened for this field.
        clearFocus();
    }
}
