/*
 * Robolectric tests that reach the thumbnail ContentProvider through the resolver on its manifest
 * authority and call AuthenticatorService.onBind directly. They check the provider's insert, type,
 * update, query and delete results, and which intent action the service binds for.
 */
package com.galdador.c5video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.galdador.c5video.authenticator.AuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The thumbnail provider on its manifest authority and the authenticator service. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Test
    public void thumbnailProviderInsertsQueriesUpdatesAndDeletes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = Uri.parse("content://com.galdador.c5video.ThumbnailProvider/DBThumbs_video");
        ContentValues values = new ContentValues();
        values.put("local_id", "17");
        // Insert returns the new row's URI, which the item-level calls below use.
        Uri row = resolver.insert(table, values);
        assertNotNull(row);
        assertEquals("vnd.android.cursor.item/vnd.com.cursor.MyProvider.DBThumbs_video", resolver.getType(row));

        // Inserting the same values again still adds a second row: the two deletes below remove
        // one row each.
        Uri other = resolver.insert(table, values);

        values.put("local_id", "18");
        assertEquals(1, resolver.update(row, values, null, null));
        // A row URI limits the query to that single row.
        Cursor cursor = resolver.query(row, new String[] {"local_id"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("18", cursor.getString(0));
        cursor.close();

        assertEquals(1, resolver.delete(other, null, null));
        // Deleting on the table URI with no selection removes the one remaining row.
        assertEquals(1, resolver.delete(table, null, null));
        cursor = resolver.query(table, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void authenticatorServiceBindsOnlyForTheAuthenticatorAction() {
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Any other action gets a null binder.
        assertNull(service.onBind(new Intent("com.galdador.c5video.OTHER")));
    }
}
