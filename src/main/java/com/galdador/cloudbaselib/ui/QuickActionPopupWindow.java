/*
 * Builds a popup of a hidden-by-default title over a scrollable vertical list of text rows, one
 * per QuickActionItem. Each row's click handler reads the item's listener and id, and the popup's
 * current mPosition, at click time, then dismisses. The popup shows as a drop-down under the
 * anchor, or at the bottom of the anchor's window once changeToOptionMenuType has been called.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup list of titled items shown below its anchor view (or along the bottom of the screen
 * once changed to the option-menu type). A click calls the item's listener with the view, the
 * item id and the position given to setPosition, then closes the popup.
 */
public class QuickActionPopupWindow extends PopupWindow {
    public interface OnQuickItemClickListener {
        void onClick(View view, int id, int position);
    }

    private final View mAnchor;
    private final TextView mTitle;
    private final LinearLayout mItemList;
    /**
     * Passed back to every item listener as its third argument; it is read at click time, so
     * setPosition can be called after the items are added.
     */
    private int mPosition;
    private boolean mOptionMenuType;

    public QuickActionPopupWindow(View anchor) {
        super(anchor.getContext());
        mAnchor = anchor;
        Context context = anchor.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.LTGRAY);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitle.setPadding(dp(16), dp(8), dp(16), dp(4));
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);
        mItemList = new LinearLayout(context);
        mItemList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        // Items go inside a ScrollView, so a long list scrolls instead of growing past the screen.
        scroll.addView(mItemList);
        root.addView(scroll);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background together with focusable and outside-touchable lets a touch outside the
        // popup close it.
        setBackgroundDrawable(new ColorDrawable(0xF0303030));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private int dp(int value) {
        // Truncates after scaling: at density 1.5, 16 becomes 24 pixels and 12 becomes 18.
        return (int) (value * mAnchor.getResources().getDisplayMetrics().density);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void showTitle(boolean show) {
        mTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void addActionItem(final QuickActionItem item) {
        TextView view = new TextView(mAnchor.getContext());
        view.setText(item.mTitle);
        view.setTextColor(Color.WHITE);
        // A size of 0 or less falls back to 16sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.mTextSize > 0 ? item.mTextSize : 16);
        view.setPadding(dp(16), dp(12), dp(32), dp(12));
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.mListener != null) {
                    // The listener runs before the popup is dismissed.
                    item.mListener.onClick(v, item.mId, mPosition);
                }
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        mItemList.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void removeAllActionItem() {
        mItemList.removeAllViews();
    }

    public int getActionItemCount() {
        return mItemList.getChildCount();
    }

    /** Shows the popup across the bottom of the screen, like an options menu. */
    public void changeToOptionMenuType() {
        mOptionMenuType = true;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Any style but 0 animates the popup like a dialog. */
    public void setAnimStyle(int style) {
        // Style 0 maps to -1, the platform's default animation, not to no animation.
        setAnimationStyle(style != 0 ? android.R.style.Animation_Dialog : -1);
    }

    public void show() {
        if (mOptionMenuType) {
            // The anchor serves only to find the window; the popup is placed at the bottom centre
            // with no offset.
            showAtLocation(mAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            // Drop-down mode places the popup below the anchor, aligned to its left edge.
            showAsDropDown(mAnchor);
        }
    }
}
