/*
 * Runs MainActivity under Robolectric over three generated videos, Holiday/beach (5 s),
 * Holiday/boat (7 s) and Clips/cat (3 s). It drives list taps, long-press popups, action-bar menu
 * items and dialogs through the helpers here and in TestScreen. Results are checked in started
 * intents, the VideoUtils playlist, toasts, dialog texts and the files on disk. Each helper idles
 * the main looper after acting, so every assertion sees the app after its background work has
 * finished.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.find;
import static com.galdador.c5video.TestScreen.idle;
import static com.galdador.c5video.TestScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Play, long-press menu, delete, share, details and search of local videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {
    /**
     * Playlist type used to read back what openPlayer stored.
     */
    private static final int PLAYER = VideoUtils.VideoPlaylistType.TYPE_VIDEO_PLAYER;
    /**
     * Root of the generated media, used to turn relative names into the absolute paths that
     * MediaStore holds.
     */
    private File mRoot;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The top-level list shows the collections Clips at row 0 and Holiday at row 1, which the
        // row indexes in the tests rely on.
        mRoot = TestMedia.create("Holiday/beach.mp4", 5, "Holiday/boat.mp4", 7, "Clips/cat.mp4", 3);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains the activities started during startup, so assertPlayerStarted and sharedIntent
        // see only what the test itself starts.
        while (shadowOf(mActivity).getNextStartedActivity() != null) {
        }
    }

    /**
     * Finds the MediaStore _id for an absolute path and builds the content URI that share intents
     * carry. The path is assumed to be indexed.
     */
    private static Uri uriOf(String path) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data = ?", new String[] {path}, null);
        c.moveToFirst();
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        c.close();
        return uri;
    }

    private ListView list(int id) {
        return (ListView) mActivity.findViewById(id);
    }

    private void click(int id, int pos) throws Exception {
        ListView list = list(id);
        // The child at pos is passed as the row, so this only matches the adapter position while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private void longPress(int pos, int menuText) throws Exception {
        ListView list = list(R.id.id_albumListView);
        // Always acts on the album list and passes an id of 0. The popup item is then found by its
        // displayed string.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(popup.getContentView(), mActivity.getString(menuText)).performClick();
        idle();
    }

    private void menu(int id) throws Exception {
        MenuItem item = mActivity.getActionBarHandler().getMenu().findItem(id);
        // Goes through onMenuItemSelected as the options panel, the same path a tap in the action
        // bar takes.
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    private List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was dismissed or never opened, so stale texts are never read.
        assertTrue(dialog.isShowing());
        return texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
    }

    private void confirm(int button) throws Exception {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mActivity.getString(button)).performClick();
        idle();
    }

    private String path(String name) {
        return new File(mRoot, name).getAbsolutePath();
    }

    /**
     * Checks the component, the selected position and source 1 in the intent, then the playlist
     * held by VideoUtils in order.
     */
    private void assertPlayerStarted(int position, String... paths) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(new ComponentName(mActivity, VideoPlayer.class), intent.getComponent());
        assertEquals(position, intent.getIntExtra("com.galdador.c5video.extra.PLAYER_SELECTED_POSITION", -1));
        assertEquals(1, intent.getIntExtra("com.galdador.c5video.extra.PLAYER_SOURCE", -1));
        assertEquals(paths.length, VideoUtils.getVideoPlaylistLength(PLAYER));
        for (int i = 0; i < paths.length; i++) {
            assertEquals(path(paths[i]), VideoUtils.getVideoPlaylistItem(i, PLAYER).getUrl());
        }
    }

    private Intent sharedIntent(String action) {
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        assertEquals("video/*", send.getType());
        return send;
    }

    @Test
    public void tappingAVideoPlaysTheListFromIt() throws Exception {
        // The first tap opens the Holiday collection; the second plays boat, at position 1 of that
        // folder's two videos.
        click(R.id.id_albumListView, 1);
        click(R.id.id_albumListView, 1);
        assertPlayerStarted(1, "Holiday/beach.mp4", "Holiday/boat.mp4");

        mActivity.drawerSelectItem(2);
        idle();
        click(R.id.id_albumListView, 2);
        // In the all-videos list cat is row 2 after beach and boat, so the playlist holds all
        // three videos.
        assertPlayerStarted(2, "Holiday/beach.mp4", "Holiday/boat.mp4", "Clips/cat.mp4");
    }

    @Test
    public void longPressMenuPlaysAndShowsDetailsOfVideosAndCollections() throws Exception {
        longPress(1, R.string.menu_view_details);
        // A collection menu has no Share item, unlike the video menu checked below.
        assertEquals(Arrays.asList("Holiday", "Play", "Delete from this device", "Details"), texts(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), new ArrayList<String>()));
        // Each file is 232 bytes, so the collection size shown is the formatted size of 464 bytes,
        // next to a count of 2.
        long holiday = new File(path("Holiday/beach.mp4")).length() + new File(path("Holiday/boat.mp4")).length();
        assertTrue(dialogTexts().containsAll(Arrays.asList("Holiday", "2", Sys.getSizeString(mActivity, holiday))));
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.id_albumListView, 1);
        longPress(1, R.string.menu_view_details);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(Arrays.asList("boat", "Play", "Share", "Delete from this device", "Details"),
                texts(popup.getContentView(), new ArrayList<String>()));
        String size = Sys.getSizeString(mActivity, new File(path("Holiday/boat.mp4")).length());
        // The video details show the title without its extension, the file name, its folder and
        // its size.
        assertTrue(dialogTexts().containsAll(Arrays.asList("boat", "boat.mp4", "Holiday", size)));
        ShadowDialog.getLatestDialog().dismiss();

        longPress(1, R.string.quick_item_play);
        // Play from the menu plays that video alone, at position 0.
        assertPlayerStarted(0, "Holiday/boat.mp4");
    }

    @Test
    public void deletesACollectionOneVideoAfterConfirmingAndAMultiSelection() throws Exception {
        // Clips now holds two videos, so deleting the collection must report 2.
        Files.copy(new File(path("Holiday/boat.mp4")).toPath(), new File(path("Clips/boat.mp4")).toPath());
        menu(7);
        // After menu item 7 the test expects Clips at row 0.
        longPress(0, R.string.menu_delete_from_this_device);
        confirm(android.R.string.ok);
        assertFalse(new File(path("Clips/cat.mp4")).exists() || new File(path("Clips/boat.mp4")).exists());
        assertEquals(mActivity.getString(R.string.message_videos_deleted_successful, 2), ShadowToast.getTextOfLatestToast());
        // Only the Holiday collection is left.
        assertEquals(1, list(R.id.id_albumListView).getCount());

        click(R.id.id_albumListView, 0);
        longPress(1, R.string.menu_delete_from_this_device);
        // Cancel must leave the file on disk.
        confirm(android.R.string.cancel);
        assertTrue(new File(path("Holiday/boat.mp4")).exists());

        longPress(1, R.string.menu_delete_from_this_device);
        confirm(android.R.string.ok);
        assertFalse(new File(path("Holiday/boat.mp4")).exists());
        assertEquals(1, list(R.id.id_albumListView).getCount());
        // A single video gets the singular message, unlike the count message above.
        assertEquals(mActivity.getString(R.string.message_video_deleted_successful), ShadowToast.getTextOfLatestToast());

        mActivity.drawerSelectItem(2);
        idle();
        menu(20);
        click(R.id.id_albumListView, 0);
        // Only beach is left, and selecting it then choosing menu item 10 is expected to delete it
        // and empty the list.
        menu(10);
        assertFalse(new File(path("Holiday/beach.mp4")).exists());
        assertEquals(0, list(R.id.id_albumListView).getCount());
    }

    @Test
    public void aVideoThatCannotBeRemovedIsNotReportedDeleted() throws Exception {
        click(R.id.id_albumListView, 0);
        // a folder that is not empty cannot be removed, as a file in a read-only place
        File cat = new File(path("Clips/cat.mp4"));
        // A directory that still holds an entry takes the video's path, so File.delete on it fails
        // and the app must show its error toast.
        assertTrue(cat.delete() && new File(cat, "part").mkdirs());
        longPress(0, R.string.menu_delete_from_this_device);
        confirm(android.R.string.ok);
        assertEquals(mActivity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesOneVideoAndASelection() throws Exception {
        mActivity.drawerSelectItem(2);
        idle();
        longPress(2, R.string.quick_item_share);
        // EXTRA_STREAM must be the content URI of cat, not its file path.
        assertEquals(uriOf(path("Clips/cat.mp4")), sharedIntent(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));

        menu(20);
        click(R.id.id_albumListView, 0);
        click(R.id.id_albumListView, 2);
        menu(8);
        ArrayList<Uri> uris = sharedIntent(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Compared as sets because the order of the shared URIs is not checked.
        assertEquals(new HashSet<Uri>(Arrays.asList(uriOf(path("Holiday/beach.mp4")), uriOf(path("Clips/cat.mp4")))),
                new HashSet<Uri>(uris));
    }

    @Test
    public void searchFindsVideosAndCollectionsAndOpensThem() throws Exception {
        menu(12);
        TextView bar = mActivity.getActionBarHandler().getSearchInputBar();
        bar.setText("boa");
        idle();
        // Row 0 is a header with the match count; the duration 0:07 comes from the 7000 ticks
        // written in mvhd.
        assertEquals(Arrays.asList("All videos / 1 item", "boat", "0:07"), texts(list(R.id.video_list_view), new ArrayList<String>()));
        // Row 1 is the first match, because the header occupies row 0.
        click(R.id.video_list_view, 1);
        assertPlayerStarted(0, "Holiday/boat.mp4");
        bar.setText("");
        // Clearing the text empties the results without idling the looper, so the clear happens at
        // once.
        assertEquals(0, list(R.id.video_list_view).getCount());

        bar.setText("zzz");
        idle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_content_wrapper).getVisibility());
        assertEquals(mActivity.getString(R.string.no_items_match_your_search),
                ((TextView) mActivity.findViewById(R.id.id_no_video_title)).getText().toString());

        bar.setText("Holi");
        idle();
        // "Holi" matches the collection, and opening it lists its two videos with their durations.
        click(R.id.video_list_view, 1);
        assertEquals(Arrays.asList("beach", "0:05", "boat", "0:07"), texts(list(R.id.id_albumListView), new ArrayList<String>()));
    }
}
