/*
 * Robolectric tests of MainActivity over three local videos, two in Holiday and one in Clips. The
 * library loads off the main thread, so start and assertRows poll through await, which alternates
 * idling the main looper with short waits until the expected rows appear or 500 rounds pass. rows
 * reads each visible row as name plus duration text, from the grid on tablet layouts or from the
 * list otherwise. Menu items are picked by their numeric ids and drawer entries by position, and
 * pickDrawerEntry returns the activity the pick started, if any. The storage tests switch
 * ShadowEnvironment's external storage state and send the platform's mount and eject broadcasts
 * with the media folder's uri.
 */
package com.galdador.c5video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.c5video.frag.VideoListFrag;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The main screen over local videos. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Collection rows: the folder name and its video count, which shows in the duration column;
     * Clips comes before Holiday.
     */
    private static final List<String> COLLECTIONS = Arrays.asList("Clips 1 video", "Holiday 2 videos");
    /**
     * Preference the activity sets when the card is ejected while storage is removed, and clears
     * after it is mounted again.
     */
    private static final String REJECT_KEY = "com.galdador.mediasuite.key.MEDIA_BAD_REJECT";

    /**
     * Root folder that TestMedia.create returns; new videos are copied into it and broadcasts
     * carry its uri.
     */
    private File mMedia;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mMedia = TestMedia.create("Holiday/beach.mp4", 5, "Holiday/city.mp4", 7, "Clips/cat.mp4", 3);
    }

    /**
     * setup returns before the library has loaded, so this waits until at least one row is shown.
     */
    private void start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        await(() -> !rows().isEmpty());
    }

    /** Runs the main looper and lets the loader threads work until done (at most 500 rounds). */
    private void await(BooleanSupplier done) {
        // Idling runs what loader threads have posted; SystemClock.sleep goes through
        // Robolectric's clock, while parkNanos gives background threads 10 ms of real time, so the
        // loop waits about 5 s at most.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            LockSupport.parkNanos(10000000L);
        }
        // One more idle even when done was already true or the cap was reached, so results posted
        // in the last round are applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AbsListView list() {
        View grid = mActivity.findViewById(R.id.album_grid_view);
        // The grid exists only in the sw720dp layout; on phones the list id is used.
        return (AbsListView) (grid != null ? grid : mActivity.findViewById(R.id.id_albumListView));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // list() is looked up on every pass because the fragment can swap its view; with no list
        // the result is empty, and only rows laid out as children are read.
        for (int i = 0; list() != null && i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.add(text(row, R.id.id_video_name) + " " + text(row, R.id.id_video_duration));
        }
        return rows;
    }

    private void assertRows(List<String> expected) {
        // Waiting first and then asserting makes a timeout report the expected and actual rows
        // instead of failing quietly.
        await(() -> rows().equals(expected));
        assertEquals(expected, rows());
    }

    private Drawable thumb(int row) {
        return ((ImageView) list().getChildAt(row).findViewById(R.id.id_video_thumb)).getDrawable();
    }

    private void clickRow(int position) {
        list().performItemClick(list().getChildAt(position), position, 0);
        // Idles once so the click's posted work, such as opening a folder, runs before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        ActionBar bar = mActivity.getSupportActionBar();
        // A shown custom view, as in multi-select, carries the title; otherwise the action bar's
        // own title is read.
        return bar.getCustomView() != null && bar.getCustomView().isShown()
                ? text(bar.getCustomView(), R.id.action_text_title) : bar.getTitle().toString();
    }

    private void selectMenuItem(int id) {
        // Calls the handler with the item by id, even when the item is hidden in the menu, as the
        // online toggle test needs.
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(mActivity).getOptionsMenu().findItem(id));
    }

    private String selectedTitle() {
        return text(mActivity.getSupportActionBar().getCustomView(), R.id.spinner_title);
    }

    /**
     * Opens the spinner in the custom action bar view, then clicks the first view in the latest
     * popup whose text contains the label.
     */
    private void choose(String label) {
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.layout_spinner).performClick();
        ArrayList<View> found = new ArrayList<View>();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private Intent pickDrawerEntry(int position) {
        DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // Cleared first, so the result reflects only this pick; it is null when the entry started
        // nothing.
        shadowOf(mActivity).clearNextStartedActivities();
        // Opened and closed without animation, so no frames need to run.
        drawerLayout.openDrawer(GravityCompat.START, false);
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
        drawerLayout.closeDrawer(GravityCompat.START, false);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private int overlayVisibility() {
        return mActivity.findViewById(R.id.no_sdcard_wrapper).getVisibility();
    }

    private void broadcast(String action) {
        // Storage broadcasts carry the path as a file uri, here the media root.
        mActivity.sendBroadcast(new Intent(action, Uri.fromFile(mMedia)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean rejectFlag() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(REJECT_KEY, false);
    }

    private void addVideo(String name) throws Exception {
        // A copy of the 3-second cat.mp4; Files.copy fails if the target exists, so each name is
        // added once per test.
        Files.copy(new File(mMedia, "Clips/cat.mp4").toPath(), new File(mMedia, name).toPath());
    }

    @Test
    public void startShowsTheLibraryWithThumbnailsAndBrowsesACollection() {
        start();

        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.details) instanceof VideoListFrag);
        assertEquals(View.GONE, overlayVisibility());
        assertEquals("My library", title());
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            entries.add(text(drawer.getAdapter().getView(i, null, drawer), R.id.drawer_content_title));
        }
        assertEquals(Arrays.asList("Sign in", "Collections", "All videos", "Settings", "Help"), entries);
        View help = drawer.getAdapter().getView(4, null, drawer);
        // Passing Help's view as the recycled view checks that the adapter rewrites the title on
        // reuse.
        assertEquals("Settings", text(drawer.getAdapter().getView(3, help, drawer), R.id.drawer_content_title));
        assertTrue(list() instanceof ListView);
        assertRows(COLLECTIONS);

        // Thumbnails load later; row 1 is Holiday, whose picture comes from beach.mp4, as the
        // shadow bitmap's description shows.
        await(() -> thumb(1) instanceof BitmapDrawable);
        String loaded = shadowOf(((BitmapDrawable) thumb(1)).getBitmap()).getDescription();
        assertTrue(loaded, loaded.contains("Holiday/beach.mp4"));

        clickRow(1);
        assertEquals("Holiday", title());
        assertRows(Arrays.asList("beach 0:05", "city 0:07"));

        // Back inside a folder returns to the collections and does not finish the activity.
        mActivity.onBackPressed();
        assertRows(COLLECTIONS);
        assertEquals("My library", title());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletShowsTheCollectionsInAGrid() {
        start();

        assertTrue(list() instanceof GridView);
        assertRows(COLLECTIONS);
    }

    @Test
    public void drawerSwitchesViewsAndOpensSettingsAndHelp() {
        start();

        // All videos changes the list in place and starts nothing; all three videos show, sorted
        // by name.
        assertNull(pickDrawerEntry(2));
        assertRows(Arrays.asList("beach 0:05", "cat 0:03", "city 0:07"));
        pickDrawerEntry(1);
        assertRows(COLLECTIONS);

        String settings = SettingsDashboardActivity.class.getName();
        assertEquals(settings, pickDrawerEntry(3).getComponent().getClassName());
        Intent help = pickDrawerEntry(4);
        assertEquals(settings, help.getComponent().getClassName());
        // Help opens the same settings dashboard, with start fragment 2.
        assertEquals(2, help.getIntExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", -1));
    }

    @Test
    public void multiSelectTogglesSelectsAllAndCancels() {
        start();
        // Item 20 turns on multi-select, where a row click selects instead of opening.
        selectMenuItem(20);
        assertTrue(mActivity.getActionBarHandler().isMultiSelect());
        assertEquals("0 selected", selectedTitle());

        clickRow(1);
        assertEquals("1 selected", selectedTitle());
        // Clicking a selected row again deselects it.
        clickRow(1);
        assertEquals("0 selected", selectedTitle());
        // Select all covers both collection rows.
        choose("Select all");
        assertEquals("2 selected", selectedTitle());
        choose("Deselect all");
        assertEquals("0 selected", selectedTitle());

        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(mActivity.getActionBarHandler().isMultiSelect());
        // After cancel, clicking row 0 opens Clips again.
        clickRow(0);
        assertEquals("Clips", title());
    }

    @Test
    public void refreshAndPullToRefreshShowNewFilesAndOnlineToggleKeepsLocalVideos() throws Exception {
        start();
        addVideo("Clips/dog.mp4");
        // Item 7 reloads, so the copied dog.mp4 is counted: Clips has 2 videos.
        selectMenuItem(7);
        assertRows(Arrays.asList("Clips 2 videos", "Holiday 2 videos"));

        addVideo("Clips/eel.mp4");
        AbsListView list = list();
        long now = SystemClock.uptimeMillis();
        // Down near the top, then a move by the whole list height drags the list down to start a
        // pull-to-refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 1 + list.getHeight(), 0));
        assertRows(Arrays.asList("Clips 3 videos", "Holiday 2 videos"));

        // Items 4 and 5 are hidden while nothing is online, but selecting them still sets
        // sHideOnlineContent and leaves the local rows as they were.
        assertFalse(shadowOf(mActivity).getOptionsMenu().findItem(4).isVisible());
        assertFalse(shadowOf(mActivity).getOptionsMenu().findItem(5).isVisible());
        selectMenuItem(5);
        assertTrue(MainActivity.sHideOnlineContent);
        assertRows(Arrays.asList("Clips 3 videos", "Holiday 2 videos"));
        selectMenuItem(4);
        assertFalse(MainActivity.sHideOnlineContent);
    }

    @Test
    public void withoutStorageShowsTheNoSdOverlayUntilTheCardIsMounted() {
        // Storage is removed before the activity is created, so the overlay shows and no details
        // fragment is added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        assertEquals(View.VISIBLE, overlayVisibility());
        assertNull(mActivity.getSupportFragmentManager().findFragmentById(R.id.details));

        // The state is set to mounted before the broadcasts, so the receiver sees the card as
        // present when they arrive.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        assertEquals(View.GONE, overlayVisibility());
        assertRows(COLLECTIONS);
    }

    @Test
    public void ejectingTheCardShowsTheNoSdStateAndMountingBringsTheListBack() {
        start();
        // An eject while the state is still mounted leaves the flag unset; only the eject with
        // storage removed sets it.
        broadcast(Intent.ACTION_MEDIA_EJECT);
        assertFalse(rejectFlag());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        broadcast(Intent.ACTION_MEDIA_EJECT);
        assertTrue(rejectFlag());
        assertEquals(View.VISIBLE, overlayVisibility());
        assertRows(Arrays.<String>asList());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        assertEquals(View.GONE, overlayVisibility());
        assertRows(COLLECTIONS);
        assertFalse(rejectFlag());
    }
}
