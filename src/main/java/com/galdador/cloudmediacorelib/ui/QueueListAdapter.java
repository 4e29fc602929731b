/*
 * Builds the transfer-queue rows in code, with no layout inflation, and recycles each row through
 * its view tag. getView binds a QueueItem to a Row and stores the row's ImageView on the item as
 * imageThumbnail. When the item has no usable bitmap, getView shows the cover drawable and asks
 * the download listener for the thumbnail. The pause flag and the default drawables are set
 * through setters that call notifyDataSetChanged. The stop button finds its row through the
 * Integer position in its tag.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

/**
 * Rows of the transfer queue: thumbnail, title, transferred size with a progress bar, and a
 * cancel button whose tag is the row position. Null entries are rows not loaded yet.
 */
public class QueueListAdapter extends BaseAdapter {
    /**
     * Thumbnail edge in dp. setLayoutRes turns it into pixels, and each Row uses a sixth of that
     * pixel size as padding.
     */
    private static final int THUMB_DP = 56;

    /**
     * Called from getView on each bind of an item whose bitmap is null or recycled, so it can fire
     * again on every rebind until a bitmap arrives. getView ignores the returned boolean.
     */
    public interface onTriggerDownloadListener {
        boolean onTriggerDownload(int position);
    }

    private final Context mContext;
    private final ArrayList<QueueItem> mList;
    /**
     * One listener shared by every row's stop button; the clicked view's tag holds the row
     * position as an Integer.
     */
    private final View.OnClickListener mStopOneListener;
    private final onTriggerDownloadListener mDownloadListener;
    /**
     * While true, every progress bar is drawn at half opacity whatever the item status.
     */
    private boolean mResumeAll;
    /**
     * Frame and cover drawable ids stay 0 until setAlbumDefaultResId is called.
     */
    private int mFrameResId;
    private int mCoverResId;
    private int mThumbSize;

    public QueueListAdapter(Context context, ArrayList<QueueItem> list, View.OnClickListener stopOneListener,
            onTriggerDownloadListener downloadListener) {
        mContext = context;
        mList = list;
        mStopOneListener = stopOneListener;
        mDownloadListener = downloadListener;
        // Must run before any Row is built, because the Row constructor derives its padding from
        // mThumbSize.
        setLayoutRes();
    }

    /** resumeAll: the whole queue is paused. */
    public void setResumeAll(boolean resumeAll) {
        mResumeAll = resumeAll;
    }

    /** Sizes the rows for the current configuration. */
    public void setLayoutRes() {
        // For example, density 2.0 gives 56 * 2.0 = 112 px, and a Row built then gets 112 / 6 = 18
        // px padding.
        mThumbSize = (int) (THUMB_DP * mContext.getResources().getDisplayMetrics().density);
        // Visible rows rebind, and getView sets the new thumbnail size on recycled rows.
        notifyDataSetChanged();
    }

    public void setAlbumDefaultResId(int frameResId, int coverResId) {
        mFrameResId = frameResId;
        mCoverResId = coverResId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id follows the slot, not the item, when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView was always built by Row, whose constructor stores the Row as the root's
        // tag.
        Row row = convertView != null ? (Row) convertView.getTag() : new Row();
        QueueItem item = mList.get(position);
        // The recycled ImageView is unlinked from its previous item, but only while that item
        // still points at it. A later thumbnail load for the old item then cannot paint into the
        // new row.
        if (row.bound != null && row.bound != item && row.bound.imageThumbnail == row.thumb) {
            row.bound.imageThumbnail = null;
        }
        row.bound = item;
        row.stop.setTag(position);
        // INVISIBLE rather than GONE keeps the button's space, so placeholder rows line up with
        // loaded ones.
        row.stop.setVisibility(item != null ? View.VISIBLE : View.INVISIBLE);
        // New layout params on each bind, so a size from setLayoutRes also reaches rows built
        // earlier.
        row.thumb.setLayoutParams(new LinearLayout.LayoutParams(mThumbSize, mThumbSize));
        row.thumb.setBackgroundResource(mFrameResId);
        // A null entry is a row not loaded yet: every field is reset, so no text or progress from
        // a recycled row remains.
        if (item == null) {
            row.thumb.setImageResource(mCoverResId);
            row.title.setText("");
            row.size.setText("");
            row.progress.setProgress(0);
            return row.root;
        }
        // This link is cleared by the unlinking step above when the view is rebound to another
        // item.
        item.imageThumbnail = row.thumb;
        // A recycled bitmap cannot be drawn, so it is treated like a missing one.
        if (item.bitmap != null && !item.bitmap.isRecycled()) {
            row.thumb.setImageBitmap(item.bitmap);
        } else {
            row.thumb.setImageResource(mCoverResId);
            if (mDownloadListener != null) {
                mDownloadListener.onTriggerDownload(position);
            }
        }
        row.title.setText(item.title);
        row.size.setText(Sys.getSizeString(mContext, item.downloadSize) + " / "
                + Sys.getSizeString(mContext, item.fileSize));
        // Size text turns red only for status 16.
        row.size.setTextColor(item.status == 16 ? Color.RED : Color.GRAY);
        // Percent for a bar whose max is 100, e.g. 3,000,000 of 12,000,000 bytes gives 25. A
        // fileSize of 0 or less shows 0 and avoids dividing by zero.
        row.progress.setProgress(item.fileSize > 0 ? (int) (item.downloadSize * 100 / item.fileSize) : 0);
        // Full opacity only when the queue is not paused and the item status is 2.
        row.progress.setAlpha(mResumeAll || item.status != 2 ? 0.5f : 1f);
        return row.root;
    }

    private class Row {
        final LinearLayout root = new LinearLayout(mContext);
        final ImageView thumb = new ImageView(mContext);
        final TextView title = new TextView(mContext);
        final TextView size = new TextView(mContext);
        /**
         * The horizontal style is needed for setProgress to draw a filled bar.
         */
        final ProgressBar progress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        final ImageButton stop = new ImageButton(mContext);
        QueueItem bound;

        Row() {
            int pad = mThumbSize / 6;
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout text = new LinearLayout(mContext);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(pad, 0, pad, 0);
            title.setSingleLine(true);
            progress.setMax(100);
            text.addView(title);
            text.addView(progress);
            text.addView(size);
            root.addView(thumb);
            // Width 0 with weight 1 lets the text column take all the width left between thumbnail
            // and stop button.
            root.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            stop.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            // A focusable child in a list row takes focus from the row, which then stops receiving
            // item clicks.
            stop.setFocusable(false);
            stop.setOnClickListener(mStopOneListener);
            root.addView(stop);
            // getView reads this tag back to recover the Row when the view is recycled.
            root.setTag(this);
        }
    }
}
