package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Hands a loaded thumbnail back to its screen: sets it on the item and sends message 3003 with
 * arg1 = the row position and obj = the item. A callback made under an older time token than
 * the one last given to setToken is dropped, unless it ignores tokens.
 */
public class ImageDLCallback {
    public static final int MSG_IMAGE_LOADED = 3003;
    private static long sToken;

    /** The last bitmap handed back; the only result when the callback has no item. */
    public Bitmap mBitmap;
    final int mPos;
    private final ImageDLItem mItem;
    private final long mToken;
    private final Handler mHandler;
    private boolean mIgnoreToken;

    public ImageDLCallback(ImageDLItem item, int pos, long token, Handler handler) {
        mItem = item;
        mPos = pos;
        mToken = token;
        mHandler = handler;
    }

    public ImageDLCallback(int pos, ImageDLItem item, long token, Handler handler) {
        this(item, pos, token, handler);
    }

    public static synchronized void setToken(long token) {
        sToken = token;
    }

    private static synchronized long getToken() {
        return sToken;
    }

    public void setIgnoreToken(boolean ignore) {
        mIgnoreToken = ignore;
    }

    boolean isExpired() {
        return !mIgnoreToken && mToken != getToken();
    }

    /** Called on the loader thread with the decoded bitmap. */
    void onImageLoaded(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (isExpired()) {
            bitmap.recycle();
            return;
        }
        mBitmap = bitmap;
        if (mItem != null) {
            mItem.bitmap = bitmap;
        }
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_IMAGE_LOADED, mPos, 0, mItem).sendToTarget();
        }
    }
}
