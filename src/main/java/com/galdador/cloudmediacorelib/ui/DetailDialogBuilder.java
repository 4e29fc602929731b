/*
 * Lays out label/value rows from a DetailDialogInfo into a scrolling AlertDialog, built anew on
 * each show. addRow skips any null value, so a missing field just leaves out its row. The type
 * decides which extra rows appear between the name and the size.
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdador.cloudmediacorelib.R;

/**
 * The details dialog of a video (type 1), a media-server folder (type 8: folders, items, date
 * range) or a collection (type 9: video count), one label/value row per known field.
 */
public class DetailDialogBuilder {

    public static class DetailDialogInfo {
        public int type;
        public String filename;
        public String title;
        public String album;
        /** A formatted size; null or "unknownFlag" when unknown. */
        public String fileSize;
        public String startDate;
        public String endDate;
        public int folderCount;
        public int itemCount;
        public int videoCount;
    }

    private final Context mContext;
    private DetailDialogInfo mInfo;
    private LinearLayout mRows;

    public DetailDialogBuilder(Context context) {
        mContext = context;
    }

    public void setInfo(DetailDialogInfo info) {
        mInfo = info;
    }

    public AlertDialog show() {
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        mRows = new LinearLayout(mContext);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mRows.setPadding(pad, pad, pad, 0);
        // Without info, the dialog shows only its title and OK button.
        if (mInfo != null) {
            addRow(R.string.detail_name, mInfo.filename);
            // Any other type shows just the name and size rows.
            if (mInfo.type == 1) {
                addRow(R.string.detail_file, mInfo.title);
                addRow(R.string.detail_album, mInfo.album);
            } else if (mInfo.type == 8) {
                // Counts are ints, so these rows always appear, 0 included.
                addRow(R.string.detail_folders, String.valueOf(mInfo.folderCount));
                addRow(R.string.detail_items, String.valueOf(mInfo.itemCount));
                if (mInfo.startDate != null) {
                    // Equal dates are shown once; otherwise a start "A" and end "B" become "A -
                    // B".
                    addRow(R.string.detail_date, mInfo.startDate.equals(mInfo.endDate) ? mInfo.startDate
                            : mInfo.startDate + " - " + mInfo.endDate);
                }
            } else if (mInfo.type == 9) {
                addRow(R.string.detail_videos, String.valueOf(mInfo.videoCount));
            }
            // The size row is always added, falling back to the unknown text when the size is null
            // or the "unknownFlag" marker.
            addRow(R.string.detail_size, mInfo.fileSize == null || "unknownFlag".equals(mInfo.fileSize)
                    ? mContext.getString(R.string.dialog_detail_unknown) : mInfo.fileSize);
        }
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(mRows);
        // show() on the builder displays the dialog and returns it, so the caller can dismiss it
        // later.
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.menu_view_details)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void addRow(int label, String value) {
        if (value == null) {
            return;
        }
        TextView labelView = new TextView(mContext);
        labelView.setText(label);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView valueView = new TextView(mContext);
        valueView.setText(value);
        // The value gets bottom padding of the label's top padding plus 8 pixels, which spaces it
        // from the next row.
        valueView.setPadding(0, 0, 0, labelView.getPaddingTop() + 8);
        mRows.addView(labelView);
        mRows.addView(valueView);
    }
}
