package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.List;

/**
 * A list row whose thumbnail is loaded by ImageDownloader: the media identity, its transfer state
 * and the loaded bitmap with the ImageView that shows it.
 */
public class ImageDLItem {
    public String objectId;
    public String url;
    public String thumbUrl;
    public String mimeType;
    public String collectionId;
    public String localCopyPath;
    public long id;
    public int status;
    public int percentage;
    public int direction;
    public boolean checked;
    public Bitmap bitmap;
    public ImageView imageThumbnail;

    public void changeCheckStatus() {
        checked = !checked;
    }

    /**
     * Frees the bitmaps of the rows more than one screen away from the visible ones, e.g. with
     * first 20 and count 10 every row before 10 or from 40 on.
     */
    public static void clearOutBoundBitmap(int firstVisibleItem, int visibleItemCount,
            List<? extends ImageDLItem> list) {
        if (list == null) {
            return;
        }
        int from = firstVisibleItem - visibleItemCount;
        int to = firstVisibleItem + 2 * visibleItemCount;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i < from || i >= to) {
                cleanBitmap(list.get(i));
            }
        }
    }

    /** Recycles the item's bitmap, first taking it off its ImageView if that still shows it. */
    public static void cleanBitmap(ImageDLItem item) {
        if (item == null || item.bitmap == null) {
            return;
        }
        Bitmap bitmap = item.bitmap;
        item.bitmap = null;
        if (item.imageThumbnail != null) {
            Drawable d = item.imageThumbnail.getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == bitmap) {
                item.imageThumbnail.setImageDrawable(null);
            }
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
