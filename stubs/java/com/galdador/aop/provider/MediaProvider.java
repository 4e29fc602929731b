/* Stand-in for the suite's media provider client (MediaProvider), which reads media rows for the apps;
 * here its queries go straight to the content resolver. */
package com.galdador.aop.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.aop.serviceclient.CcdiClient;

public class MediaProvider {
    private final ContentResolver mResolver;

    public MediaProvider(CcdiClient ccdiClient, ContentResolver resolver) {
        mResolver = resolver;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
