/*
 * Robolectric tests that start MainActivity over test media folders named by system properties.
 * They then drive it with account changes, cloud PC connection broadcasts, list, popup and dialog
 * clicks, the player's buttons, and media mount and eject broadcasts. The helpers share mActivity,
 * so start must run before list, rows, row, click or menu is used. broadcast, clickDialog and
 * player finish with idle, and a short sleep comes before idle wherever background work must
 * finish first. The last two tests reach the thumbnail provider through THUMBS and wait on its
 * database move thread.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.clickPopup;
import static com.galdador.c5video.TestScreen.find;
import static com.galdador.c5video.TestScreen.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Account and cloud PC events, cloud delete, the player's save and delete result, the thumbnail database move. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * signIn adds this account; removing it and broadcasting LOGIN_ACCOUNTS_CHANGED_ACTION signs
     * out.
     */
    private static final Account ACCOUNT = new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mCloud;
    private File mDlna;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Home-server folder holding Movies/Film.mp4; the save test browses to it and compares
        // bytes against it.
        mDlna = TestMedia.create("Movies/Film.mp4", 5);
        // Cloud PC folder with one Trip collection of two videos; the delete test checks that
        // Beach's file leaves it.
        mCloud = TestMedia.create("Trip/Beach.mp4", 6, "Trip/Hike.mp4", 4);
        // Set before any activity starts, so the app sees these folders when it builds its lists.
        System.setProperty("c5video.dlna", mDlna.getPath());
        System.setProperty("c5video.cloud", mCloud.getPath());
        // Kept in no field or property; its Clips collection is what the list shows while signed
        // out.
        TestMedia.create("Clips/a.mp4", 3, "Clips/b.mp4", 4);
    }

    @After
    public void tearDown() {
        // Cleared so the next test does not inherit these folders.
        System.clearProperty("c5video.dlna");
        System.clearProperty("c5video.cloud");
    }

    private void start() throws InterruptedException {
        // setup runs create, start and resume; idle then runs what the activity posted while
        // starting.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void signIn() {
        Bundle data = new Bundle();
        // Account extra data that the app reads as JSON under this key.
        data.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":12,\"DEVICE_ID\":34}");
        AccountManager.get(mApp).addAccountExplicitly(ACCOUNT, null, data);
    }

    private void broadcast(Intent intent) throws InterruptedException {
        mApp.sendBroadcast(intent);
        idle();
    }

    private void clickDialog(String text) throws InterruptedException {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        idle();
    }

    private AdapterView<?> list() {
        View list = mActivity.findViewById(R.id.id_videoListView);
        // Returns the video list when a collection is open and the album list otherwise, so the
        // helpers work at both levels.
        return (AdapterView<?>) (list != null ? list : mActivity.findViewById(R.id.id_albumListView));
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        // Only laid-out children are counted, so rows lists what is on screen, not the whole
        // adapter.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.id_video_name)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        return TestScreen.row(list(), title);
    }

    private void click(String title) throws InterruptedException {
        TestScreen.click(list(), title);
    }

    private void menu(String title, String item) throws InterruptedException {
        TestScreen.menu(list(), title, item);
    }

    private VideoPlayer player(Activity from) throws InterruptedException {
        // Builds the player from the intent the given activity last started, consuming that
        // intent.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
        idle();
        // onPrepared is called by hand with no player, since no media framework prepares the view.
        shadowOf((VideoView) player.findViewById(R.id.surface_view)).getOnPreparedListener().onPrepared(null);
        idle();
        return player;
    }

    @Test
    public void signingOutAndInSwapsTheCloudCollectionsAndTheLocalOnes() throws Exception {
        signIn();
        start();
        // While signed in, the list holds only the cloud collection.
        assertEquals(Arrays.asList("Trip"), rows());

        AccountManager.get(mApp).removeAccountExplicitly(ACCOUNT);
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // After sign-out, the local Clips collection takes its place.
        assertEquals(Arrays.asList("Clips"), rows());

        signIn();
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // contains is used rather than equals, since the list after signing back in may hold more
        // rows.
        assertTrue(rows().contains("Trip"));
    }

    private void tapBeachWhileTheCloudPcSleeps() throws InterruptedException {
        signIn();
        start();
        // Connection state 1 is stored before the tap, so tapping Beach opens the dialog checked
        // below.
        GlobalPreferencesManager.putInt(mApp, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_CONNECTION_STATE, 1);
        click("Trip");
        click("Beach");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void cloudPcState(int state) throws InterruptedException {
        // Stored before the broadcast, so a receiver that reads the preference sees the same value
        // as the extra.
        GlobalPreferencesManager.putInt(mApp, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_CONNECTION_STATE, state);
        broadcast(new Intent("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")
                .putExtra("com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE", state));
    }

    @Test
    public void aSleepingCloudPcIsWokenAndTheDownloadGoesOnOnceItIsConnected() throws Exception {
        tapBeachWhileTheCloudPcSleeps();
        cloudPcState(2);
        // State 2 closes the dialog. The sleep lets background work finish and idle runs its
        // posted updates, after which Beach's cloud badge is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(500);
        idle();
        assertEquals(View.GONE, row("Beach").findViewById(R.id.image_item_cloud).getVisibility());
    }

    @Test
    public void aCloudPcThatStaysAsleepIsReportedUnreachable() throws Exception {
        tapBeachWhileTheCloudPcSleeps();
        cloudPcState(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Thirty seconds of main-looper time pass the wait. The dialog then closes with the
        // unreachable toast, and Beach shows the offline cloud badge.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mActivity.getString(R.string.cloud_pc_unreachable), ShadowToast.getTextOfLatestToast());
        ImageView cloud = (ImageView) row("Beach").findViewById(R.id.image_item_cloud);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        assertEquals(R.drawable.ic_pc_cloud_offline, shadowOf(cloud.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteFromAllDevicesRemovesTheCloudPcFileAndTheRow() throws Exception {
        signIn();
        start();
        click("Trip");
        menu("Beach", mActivity.getString(R.string.menu_delete_from_all_devices));
        // Confirms delete from all devices; afterwards the file must be gone from the cloud folder
        // and Beach gone from the list.
        clickDialog(mActivity.getString(android.R.string.ok));
        Thread.sleep(500);
        idle();
        assertFalse(new File(mCloud, "Trip/Beach.mp4").exists());
        assertEquals(Arrays.asList("Hike"), rows());
    }

    @Test
    public void playerFromAHomeServerSavesTheVideoToTheDevice() throws Exception {
        start();
        // Opens the source popup, where the home-server folder is listed by its name.
        mActivity.findViewById(R.id.action_button_title).performClick();
        idle();
        clickPopup(mDlna.getName());
        click("Movies");
        click("Film");
        VideoPlayer player = player(mActivity);
        player.findViewById(R.id.menu_btn).performClick();
        idle();
        // Saves from the player's menu; after the sleep, the copy in Downloads must match the
        // source byte for byte.
        clickPopup(player.getString(R.string.quick_item_save));
        Thread.sleep(500);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Film.mp4");
        assertArrayEquals(Files.readAllBytes(new File(mDlna, "Movies/Film.mp4").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void videoDeletedInThePlayerLeavesTheList() throws Exception {
        start();
        click("Clips");
        click("a");
        // The intent is peeked, not taken, so player() can still consume it; it is kept to route
        // the result back.
        Intent play = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        VideoPlayer player = player(mActivity);
        player.findViewById(R.id.delete_btn).performClick();
        idle();
        clickPopup(player.getString(R.string.menu_delete_from_this_device));
        clickDialog(player.getString(android.R.string.ok));
        Thread.sleep(500);
        idle();
        assertTrue(player.isFinishing());
        // The player's result is handed back to MainActivity by hand, because Robolectric does not
        // deliver results between activities on its own.
        shadowOf(mActivity).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        idle();
        // Only b remains once the deleted a has left the list.
        assertEquals(Arrays.asList("b"), rows());
    }

    private static final Uri THUMBS = Uri.parse("content://com.galdador.c5video.ThumbnailProvider/DBThumbs_video");

    private int thumbRows() {
        Cursor cursor = mApp.getContentResolver().query(THUMBS, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void thumbnailDatabaseMovesToMountedStorageWithItsRowsAndBackToTheCacheOnEject() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        // No rows at start; moved then waits out any move begun on startup.
        assertEquals(0, thumbRows());
        moved();
        ContentValues values = new ContentValues();
        values.put("local_id", "17");
        resolver.insert(THUMBS, values);
        File full = Files.createTempDirectory("card").toFile();
        // A card whose thumbs folder already holds a __TEMPFILE__ entry; after it is mounted, the
        // row inserted above is still readable.
        new File(full, "Android/data/com.galdador.c5video/thumbs/__TEMPFILE__/x").mkdirs();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(full)));
        moved();
        assertEquals(1, thumbRows());
        File card = Files.createTempDirectory("card").toFile();

        // On a fresh card, the database file appears under the card's thumbs folder and still
        // holds the row.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        moved();
        assertTrue(new File(card, "Android/data/com.galdador.c5video/thumbs/ThumbsDatabases").exists());
        assertEquals(1, thumbRows());

        // After eject, the insert goes to the database in the external cache dir, and that file is
        // then checked.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        resolver.insert(THUMBS, values);
        assertTrue(new File(mApp.getExternalCacheDir(), "ThumbsDatabases").exists());
    }

    @Test
    public void signingInAndOutKeepsTheThumbnailRowsOfTheMountedCard() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        assertEquals(0, thumbRows());
        moved();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Files.createTempDirectory("card").toFile())));
        moved();
        ContentValues values = new ContentValues();
        values.put("local_id", "17");
        resolver.insert(THUMBS, values);
        // External storage is given a mounted directory before sign-in, so the account changes run
        // with storage present.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn();
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        moved();
        // Neither sign-in nor sign-out loses the card's row.
        assertEquals(1, thumbRows());
        AccountManager.get(mApp).removeAccountExplicitly(ACCOUNT);
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        moved();
        assertEquals(1, thumbRows());
    }

    /** Waits for the provider's database move, if one runs, and its path switch. */
    private void moved() throws InterruptedException {
        // getLocalContentProvider gives the provider instance, and its private mMoveDBThread is
        // read by reflection; null means no move was started.
        Thread move = ReflectionHelpers.getField(mApp.getContentResolver().acquireContentProviderClient(THUMBS)
                .getLocalContentProvider(), "mMoveDBThread");
        if (move != null) {
            move.join();
        }
        idle();
    }
}
