package com.galdador.cloudbaselib.component.imgcache;

import java.util.ArrayList;

/**
 * A list of thumbnail rows whose clear() also recycles the rows' bitmaps.
 */
public class ImageArrayList<T extends ImageDLItem> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    @Override
    public void clear() {
        for (T item : this) {
            ImageDLItem.cleanBitmap(item);
        }
        super.clear();
    }

    /** Empties the list but keeps the bitmaps, for items that are added back. */
    public void clearWithoutCleanBitmap() {
        super.clear();
    }
}
