/*
 * Resolves file paths to MediaStore video content URIs by querying the external video table on the
 * DATA column and appending each matching _ID to the caller's list. Long path lists are split into
 * chunks of at most 500 so that each query has a bounded number of selection arguments.
 */
package com.galdador.c5video.utility;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreAccess {
    private final static String TAG = "MediaStoreAccess";

    /**
     * Appends to uriList and returns false as soon as one chunk gets no cursor or matches nothing;
     * URIs from earlier chunks stay in the list. Example: 1200 paths are queried as 0-499, 500-999
     * and 1000-1199, and the last chunk shrinks splitSize to 200, so startPos reaches totalCount
     * and the loop ends. Exactly 500 paths go through in a single query.
     */
    public static boolean getUrisFromUrlsViaMediaStore(Activity act, List<String> urls
                                                       , ArrayList<Uri> uriList) {
        int totalCount = urls.size();
        int startPos = 0;
        int endPos = 0;
        int defaultSplitUnit = 500;
        int splitSize = 500;

        // Query in chunks to keep the number of selection arguments bounded
        if (totalCount > defaultSplitUnit) {
            while (startPos < totalCount) {
                endPos = startPos + defaultSplitUnit - 1;

                if (endPos > (totalCount - 1)) {
                    endPos = totalCount - 1;
                    splitSize = endPos - startPos + 1;
                }

                // subList's end index is exclusive, hence endPos + 1.
                if (!getUriFromUrlList(act, urls.subList(startPos, endPos + 1), uriList)) {
                    return false;
                }

                startPos = startPos + splitSize;
            }
        } else {
            return getUriFromUrlList(act, urls, uriList);
        }

        return true;
    }

    private static boolean getUriFromUrlList(Activity act, List<String> urlList
                                             , ArrayList<Uri> uriList) {
        String[] projection = new String[] {
            MediaStore.Video.Media._ID
        };
        String whereClause = null;
        String[] selectionArgs = null;
        String orderBy = null;

        whereClause = getSelectionForUrls(urlList);

        selectionArgs = urlList.toArray(new String[urlList.size()]);

        // managedQuery ties the cursor to the Activity's lifecycle, so it is not closed here. No
        // sort order is requested, so the URIs need not follow the order of the paths.
        Cursor cursor = act.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                                         whereClause, selectionArgs, orderBy);

        if (cursor == null) {
            Log.w(TAG, "cursor is null, share thread terminated.");

            return false;
        } else if (cursor.moveToFirst()) {
            Uri uri = null;
            do {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                           , "" + cursor.getInt(columnIndex));

                if (uri != null) {
                    uriList.add(uri);
                }
            } while (cursor.moveToNext());
        } else {
            // A query that matches no row counts as failure.
            Log.w(TAG, "cursor move to first failed.");
            return false;
        }

        return true;
    }

    /**
     * Emits one placeholder per path. For two paths it gives ( DATA = ? OR DATA = ? ), with the
     * real column name in place of DATA, and the placeholders line up one to one with the
     * selectionArgs array.
     */
    private static String getSelectionForUrls(List<String> urls) {
        StringBuilder callerSelection = new StringBuilder();
        callerSelection.append("(");

        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) {
                callerSelection.append("OR ");
            }

            callerSelection.append(MediaStore.Video.Media.DATA);

            callerSelection.append(" = ? ");
        }

        callerSelection.append(")");

        return callerSelection.toString();
    }
}
