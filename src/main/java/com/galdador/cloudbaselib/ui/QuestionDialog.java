package com.galdador.cloudbaselib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.c5video.R;

/**
 * A dialog with a title, a message and two buttons: the left (negative, "Cancel" by default) and
 * the right (positive, "OK" by default). A click dismisses the dialog and then calls the button's
 * listener. A confirm-only dialog (the default of the one-argument constructor) shows the left
 * button only once its text is set. Subclasses may set their own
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

    /** Sets the content view; called once by the constructor. */
    protected void initial(boolean confirmOnly) {
        setContentView(R.layout.dialog_question);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage = (TextView) findViewById(R.id.dialog_text_message);
        mButtonLeft = (Button) findViewById(R.id.dialog_button_cancel);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonLeft.setVisibility(confirmOnly ? View.GONE : View.VISIBLE);
        mButtonRight = (Button) findViewById(R.id.dialog_button_ok);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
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
