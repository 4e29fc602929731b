/*
 * Robolectric tests for three parts of the aop library. GlobalPreferencesManager keeps writes to
 * ordinary keys only after CcdiClient.initSDK has run. ReportEventManager's event table is
 * exercised through insert, delete and list. Customization.hasFeature reads its feature list from
 * the file named by a system property.
 */
package com.galdador.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.galdador.android.os.Customization;
import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;

/** The aop library's preference and report-event stores, and the feature list. */
@RunWith(RobolectricTestRunner.class)
public class AopLibraryTest {
    /**
     * The Robolectric application, shared by every store under test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void globalPreferencesStoreOnlyAfterTheSuiteSync() throws Exception {
        GlobalPreferencesManager.putString(mContext, "k", "before");
        // An ordinary key written before initSDK is not kept.
        assertFalse(GlobalPreferencesManager.hasKey(mContext, "k"));
        // the login-account keys are stored even before the sync
        GlobalPreferencesManager.putString(mContext, "preference_login_account_name", "ann");
        assertEquals("ann", GlobalPreferencesManager.getString(mContext, "preference_login_account_name", null));

        // After this initSDK call, ordinary keys are stored; the listener ignores the result.
        new CcdiClient(mContext).initSDK(new CcdiClient.OnSDKInitListener() {
            @Override
            public void onResult(int result) {
            }
        }, false);
        GlobalPreferencesManager.putLong(mContext, "k", 42L);
        GlobalPreferencesManager.putBoolean(mContext, "b", true);
        assertEquals(42L, GlobalPreferencesManager.getLong(mContext, "k", 0L));
        assertTrue(GlobalPreferencesManager.getBoolean(mContext, "b", false));
        // A value containing a single quote comes back unchanged.
        GlobalPreferencesManager.putString(mContext, "quote", "it's");
        assertEquals("it's", GlobalPreferencesManager.getString(mContext, "quote", null));

        assertTrue(GlobalPreferencesManager.remove(mContext, "k"));
        assertFalse(GlobalPreferencesManager.hasKey(mContext, "k"));
        // Keys named in the array survive: b stays and quote goes.
        GlobalPreferencesManager.removeAllPreferences(mContext, new String[] {"b"});
        assertTrue(GlobalPreferencesManager.hasKey(mContext, "b"));
        assertFalse(GlobalPreferencesManager.hasKey(mContext, "quote"));
        // An empty keep list clears everything, b included.
        GlobalPreferencesManager.removeAllPreferences(mContext, new String[0]);
        assertFalse(GlobalPreferencesManager.hasKey(mContext, "b"));
        // The overload without a keep list also runs cleanly on an already emptied store.
        GlobalPreferencesManager.removeAllPreferences(mContext);
        assertFalse(GlobalPreferencesManager.hasKey(mContext, "b"));
    }

    @Test
    public void reportEventsAreInsertedListedAndDeleted() {
        ReportEventManager manager = new ReportEventManager(mContext);
        // A null event is not stored and yields 0.
        assertEquals(0, manager.insertReportEvent(null));
        long first = manager.insertReportEvent("play");
        manager.insertReportEvent("share");
        assertTrue(manager.deleteEvent((int) first));
        // Deleting the same id a second time reports false, because the row is already gone.
        assertFalse(manager.deleteEvent((int) first));
        Cursor cursor = manager.getAllEvents();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The event column is located by the enum constant's ordinal, which this test takes as its
        // column position.
        assertEquals("share", cursor.getString(ReportEventManager.REPORT_EVENTS_TABLE_COLUMN.EVENT_INDEX.ordinal()));
        cursor.close();
    }

    @Test
    public void customizationReadsTheFeatureFileAndFollowsAPathChange() throws Exception {
        File list = File.createTempFile("customization", ".lst");
        FileWriter writer = new FileWriter(list);
        // Surrounding spaces are trimmed, so dolby matches, but case is not folded, so Gesture
        // does not match gesture.
        writer.write("  dolby  \nGesture\n");
        writer.close();
        ShadowSystemProperties.override("runtime.customize.path", list.getPath());
        assertTrue(Customization.hasFeature("dolby"));
        assertFalse(Customization.hasFeature("gesture"));
        // With the property pointing at a file that does not exist, the lookup turns false. This
        // shows the path is read again rather than the first list being kept.
        ShadowSystemProperties.override("runtime.customize.path", list.getPath() + ".missing");
        assertFalse(Customization.hasFeature("dolby"));
    }
}
