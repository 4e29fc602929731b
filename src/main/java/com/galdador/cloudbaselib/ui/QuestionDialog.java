package com.galdador.cloudbaselib.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and two buttons: the left (negative, "Cancel" by default) and
 * the right (positive, "OK" by default). A click dismisses the dialog and then calls the button's
 * listener. A confirm-only dialog (the default of the one-argument constructor) shows the left
 * button only once its text is set. Subclasses may build their own
 * content in initial(), setting the protected views (a missing button stays null).
 */
public class QuestionDialog extends Dialog {
    protected TextView mTitle;
    protected TextView mMessage;
    protected Button mButtonLeft;
    protected Button mButtonRight;
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;

    protected final View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (mLeftListener != null) {
                mLeftListener.onClick(v);
            }
        }
    };

    protected final View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (mRightListener != null) {
                mRightListener.onClick(v);
            }
        }
    };

    public QuestionDialog(Context context) {
        this(context, true);
    }

    public QuestionDialog(Context context, boolean confirmOnly) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initial(confirmOnly);
    }

    /** Builds the content view; called once by the constructor. */
    protected void initial(boolean confirmOnly) {
        Context context = getContext();
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(mTitle);
        mMessage = new TextView(context);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessage.setPadding(0, pad / 2, 0, pad);
        root.addView(mMessage);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mButtonLeft = new Button(context);
        mButtonLeft.setText(android.R.string.cancel);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonLeft.setVisibility(confirmOnly ? View.GONE : View.VISIBLE);
        buttons.addView(mButtonLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mButtonRight = new Button(context);
        mButtonRight.setText(android.R.string.ok);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
        buttons.addView(mButtonRight, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    public void setDialogTitle(int titleResId) {
        if (mTitle != null) {
            mTitle.setText(titleResId);
        }
    }

    public void setDialogMessage(int messageResId) {
        if (mMessage != null) {
            mMessage.setText(messageResId);
        }
    }

    public void setDialogLeftBtnText(int textResId) {
        if (mButtonLeft != null) {
            mButtonLeft.setText(textResId);
            mButtonLeft.setVisibility(View.VISIBLE);
        }
    }

    public void setDialogRightBtnText(int textResId) {
        if (mButtonRight != null) {
            mButtonRight.setText(textResId);
        }
    }

    public void setDialogNegativeButtonText(int textResId) {
        setDialogLeftBtnText(textResId);
    }

    public void setDialogPositiveButtonText(int textResId) {
        setDialogRightBtnText(textResId);
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        mRightListener = listener;
    }

    public void setPositiveButtonClickListener(View.OnClickListener listener) {
        mRightListener = listener;
    }

    public void setNegativeButtonClickListener(View.OnClickListener listener) {
        mLeftListener = listener;
    }
}
