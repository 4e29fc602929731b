package com.galdador.cloudbaselib.ui;

/**
 * One titled entry of a QuickActionPopupWindow; a click reports its id to its listener.
 */
public class QuickActionItem {
    String mTitle;
    int mId;
    float mTextSize;
    QuickActionPopupWindow.OnQuickItemClickListener mListener;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setOnClickListener(QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mListener = listener;
    }

    /** In sp; 0 keeps the default size. */
    public void setTextSize(float size) {
        mTextSize = size;
    }
}
