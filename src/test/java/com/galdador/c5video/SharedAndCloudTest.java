/*
 * Runs the main screen, player, transfer queue and account confirmation through Robolectric
 * against temporary folders. setUp fills one folder for the c5video.dlna property, one for
 * c5video.cloud, and adds a local clip. signIn adds an account carrying shared user data, which
 * the cloud tests need before start. The list, rows, click and menu helpers all read whichever
 * list is on screen, so mQueue must be cleared when a test goes back to the main screen. Tests
 * cover browsing, playing, saving and detailing home-server videos, pinning and uncaching cloud
 * videos, the download and upload queues, search, sharing, play to a renderer and account
 * confirmation.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.clickPopup;
import static com.galdador.c5video.TestScreen.find;
import static com.galdador.c5video.TestScreen.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Search, home media servers (DLNA), the download queue, account confirmation, cloud videos, play to a renderer. */
@RunWith(RobolectricTestRunner.class)
public class SharedAndCloudTest {
    /**
     * Folder named by the c5video.dlna property. Its folder name is also the entry chosen in the
     * source picker.
     */
    private File mDlna;
    /**
     * Folder named by the c5video.cloud property, holding the Trip collection.
     */
    private File mCloud;
    /**
     * Kept so tests can pause, stop, restart and resume the main activity around the queue screen
     * and account results.
     */
    private ActivityController<MainActivity> mMain;
    private MainActivity mActivity;
    /**
     * Queue screen while it is open. When set, list() reads the queue's list instead of the main
     * screen's, so tests reset it to null before going back.
     */
    private TransmissionFragActivity mQueue;

    @Before
    public void setUp() throws Exception {
        // Film.mp4 and Extras/Bonus.mp4 sit under Movies, giving Movies nested videos; Shows holds
        // one more.
        mDlna = TestMedia.create("Movies/Film.mp4", 5, "Movies/Extras/Bonus.mp4", 2, "Shows/Ep1.mp4", 3);
        mCloud = TestMedia.create("Trip/Beach.mp4", 6, "Trip/Hike.mp4", 4, "Trip/Sea.mp4", 7);
        System.setProperty("c5video.dlna", mDlna.getPath());
        System.setProperty("c5video.cloud", mCloud.getPath());
        // A local clip that shows up as Clips under My library.
        TestMedia.create("Clips/local.mp4", 3);
    }

    @After
    public void tearDown() {
        System.clearProperty("c5video.dlna");
        System.clearProperty("c5video.cloud");
    }

    /**
     * Builds and starts the main activity. Tests call it after writing preferences and accounts so
     * the first screen sees them.
     */
    private void start() throws InterruptedException {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        idle();
    }

    /**
     * Adds the account with a shared-data bundle. Without that bundle, start() opens the
     * confirmation screen instead, as the last test shows.
     */
    private static void signIn() {
        Bundle data = new Bundle();
        data.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":12,\"DEVICE_ID\":34}");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"), null, data);
    }

    /**
     * Picks the queue list while the queue is open, else the video list, else the album list when
     * the layout has no video list.
     */
    private AdapterView<?> list() {
        View list = mQueue != null ? mQueue.findViewById(R.id.id_transmission_content_listView)
                : mActivity.findViewById(R.id.id_videoListView);
        return (AdapterView<?>) (list != null ? list : mActivity.findViewById(R.id.id_albumListView));
    }

    /**
     * Titles of the rows currently laid out, not the adapter's full count, each taken as that
     * row's first text.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(firstText(list().getChildAt(i)));
        }
        return titles;
    }

    /**
     * Depth-first search for the first TextView; returns null for a view tree that has none.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = firstText(((ViewGroup) v).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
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

    /**
     * Joins the text of every TextView in the latest dialog, each followed by a bar, so a label
     * and its value read as "|Album|Movies|".
     */
    private static String dialogText() {
        StringBuilder out = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Opens the source picker on the title and chooses the entry named after the server folder.
     */
    private void openServer() throws InterruptedException {
        start();
        mActivity.findViewById(R.id.action_button_title).performClick();
        idle();
        clickPopup(mDlna.getName());
    }

    @Test
    public void homeMediaServerIsBrowsedPlayedSavedAndDetailed() throws Exception {
        openServer();
        // The top level lists folders by name, and inside Movies the Extras folder sorts before
        // Film.
        assertEquals(Arrays.asList("Movies", "Shows"), rows());
        click("Movies");
        assertEquals(Arrays.asList("Extras", "Film"), rows());

        click("Film");
        // Clicking a video starts the player by intent rather than inside this activity; the
        // helper builds that player to check playback.
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        playsFilmFromTheServer(play);

        menu("Film", "Save to this device");
        // Saving completes later, so half a second is allowed before the Downloads copy is
        // compared byte for byte with the source.
        Thread.sleep(500);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Film.mp4");
        assertArrayEquals(Files.readAllBytes(new File(mDlna, "Movies/Film.mp4").toPath()),
                Files.readAllBytes(saved.toPath()));

        menu("Film", "Details");
        // The assertion message prints the whole dialog text if the album line is missing.
        assertTrue(dialogText(), dialogText().contains("|Album|Movies|"));
        signIn();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        playOnTheHomeRenderer(player);
        // The total time 0:05 matches the 5 passed for Film.mp4 in setUp.
        assertEquals("0:05", ((TextView) player.findViewById(R.id.video_totaltime)).getText().toString());
    }

    @Test
    public void cloudVideosArePinnedPlayedAndUncached() throws Exception {
        signIn();
        start();
        assertEquals(Arrays.asList("Trip"), rows());
        click("Trip");
        assertEquals(Arrays.asList("Beach", "Hike", "Sea"), rows());
        // The first click on a cloud video starts no activity. After a short wait, the cloud badge
        // on its row is gone.
        click("Beach");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        Thread.sleep(500);
        idle();
        assertEquals(View.GONE, row("Beach").findViewById(R.id.image_item_cloud).getVisibility());
        // Once the file is downloaded, a click starts the player on a local copy identical to the
        // cloud file.
        click("Beach");
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        idle();
        File copy = new File(Uri.parse(shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath()).getPath());
        assertArrayEquals(Files.readAllBytes(new File(mCloud, "Trip/Beach.mp4").toPath()), Files.readAllBytes(copy.toPath()));

        // Removing the downloaded copy deletes that file and brings the cloud badge back.
        menu("Beach", "Remove downloaded copy");
        assertFalse(copy.exists());
        assertEquals(View.VISIBLE, row("Beach").findViewById(R.id.image_item_cloud).getVisibility());
    }

    @Test
    public void collectionDownloadRefusedOfflineLeavesItOnTheCloud() throws Exception {
        signIn();
        start();
        // With no active network, options 20 and 18 are chosen around opening Trip. The final
        // check is that option 18 is still visible afterwards.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Menu menu = mActivity.getActionBarHandler().getMenu();
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(20));
        click("Trip");
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(18));
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(20));
        click("Trip");
        assertTrue(menu.findItem(18).isVisible());
    }

    /** The user paused the queue in an earlier session, so the pins stay queued. */
    private void openQueue(String... pins) throws InterruptedException {
        // Written before start() so the main screen reads the paused state when it loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.galdador.mvp.pref.DOWNLOAD_PAUSED_BY_USER", true).commit();
        signIn();
        start();
        click("Trip");
        for (String pin : pins) {
            click(pin);
        }
        mActivity.supportInvalidateOptionsMenu();
        idle();
        // Option 24's title carries the pin count; for example, two pins give "Download queue
        // (2)".
        MenuItem item = mActivity.getActionBarHandler().getMenu().findItem(24);
        assertEquals("Download queue (" + pins.length + ")", item.getTitle().toString());
        mActivity.onOptionsItemSelected(item);
        // The main screen is paused and stopped before the queue activity is built from the intent
        // it started.
        mMain.pause().stop();
        mQueue = Robolectric.buildActivity(TransmissionFragActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(Arrays.asList(pins), rows());
    }

    /**
     * Finds the queue's option by its displayed title and selects it. A missing title fails with
     * that title as the message.
     */
    private void queueMenu(int title) throws InterruptedException {
        Menu menu = shadowOf(mQueue).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(mQueue.getString(title))) {
                mQueue.onOptionsItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(mQueue.getString(title));
    }

    @Test
    public void downloadQueueCancelsOneAndResumesTheRest() throws Exception {
        openQueue("Beach", "Hike");
        ((ViewGroup) row("Hike")).getChildAt(2).performClick();
        idle();
        // Clicking the third child of Hike's row removes only Hike from the queue.
        assertEquals(Arrays.asList("Beach"), rows());

        // Resuming lets Beach download. After the wait, the queue is empty, its empty view shows,
        // and the main screen's option title loses its count.
        queueMenu(R.string.resume_all);
        Thread.sleep(500);
        idle();
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, mQueue.findViewById(R.id.no_queue_item_wrapper).getVisibility());
        assertEquals("Download queue", mActivity.getActionBarHandler().getMenu().findItem(24).getTitle().toString());
        // Cleared so list() reads the main screen again.
        mQueue = null;
        mMain.restart().start().resume();
        idle();
        // Beach lost its cloud badge once downloaded, while the cancelled Hike kept its badge.
        assertEquals(View.GONE, row("Beach").findViewById(R.id.image_item_cloud).getVisibility());
        assertEquals(View.VISIBLE, row("Hike").findViewById(R.id.image_item_cloud).getVisibility());
    }

    @Test
    public void uploadQueueTakesAnUploadResultBeforeAnyBatch() throws Exception {
        // The queue is opened with direction 2 and no batch. An upload-complete broadcast before
        // any batch must leave the list empty without failing.
        mQueue = Robolectric.buildActivity(TransmissionFragActivity.class, new Intent()
                .putExtra(TransmissionFragActivity.EXTRA_TRANSMISSION_DIRECTION, 2)).setup().get();
        mQueue.sendBroadcast(new Intent("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE"));
        idle();
        assertEquals(0, list().getCount());
    }

    @Test
    public void downloadQueueStopAllPutsEverythingBackOnTheCloud() throws Exception {
        openQueue("Beach", "Sea");
        queueMenu(R.string.stop_all);
        // Stop all asks for confirmation first, and Yes empties the queue.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mQueue.getString(R.string.yes)).performClick();
        idle();
        assertEquals(0, list().getCount());
        mQueue = null;
        mMain.restart().start().resume();
        idle();
        // The menu is rebuilt so its title is read again: no count remains, and Beach is back on
        // the cloud.
        mActivity.supportInvalidateOptionsMenu();
        idle();
        assertEquals("Download queue", mActivity.getActionBarHandler().getMenu().findItem(24).getTitle().toString());
        assertEquals(View.VISIBLE, row("Beach").findViewById(R.id.image_item_cloud).getVisibility());
    }

    @Test
    public void playToHomeRendererPlaysRemotelyAndItsPositionMovesTheControls() throws Exception {
        signIn();
        // The clip made in setUp is found through the c5video.media property and opened by a view
        // intent.
        File local = new File(System.getProperty("c5video.media"), "Clips/local.mp4");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(local), "video/*")).setup().get();
        idle();
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        // The shadow VideoView never prepares itself, so the player's prepared listener is called
        // by hand before switching to the renderer.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        playOnTheHomeRenderer(player);
    }

    /** The player opened by a home-server video's intent plays Film from the server. */
    private static VideoPlayer playsFilmFromTheServer(Intent play) throws InterruptedException {
        // The intent targets VideoPlayer with item position 0 and the server UUID. The player must
        // load the file over HTTP from a local port under /dms.
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("com.galdador.android.clearfi.extra.ITEM_POS", -1));
        assertEquals("uuid:c5video-home-media-server", play.getStringExtra("com.galdador.android.clearfi.extra.DMS_UUID"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        idle();
        assertFalse(player.isFinishing());
        String path = shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath();
        assertTrue(path, path.matches("http://localhost:\\d+/dms/Movies/Film.mp4"));
        return player;
    }

    private static void playOnTheHomeRenderer(VideoPlayer player) throws InterruptedException {
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        player.findViewById(R.id.play_to_btn).performClick();
        idle();
        ListView routes = (ListView) ((DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("PlayToBaseFragActivity")).getView();
        // Routes arrive later, so the looper runs up to 30 times until the last entry is the home
        // renderer. The assertion that follows fails if it never appears.
        for (int i = 0; i < 30 && !"Home media renderer".equals(routes.getItemAtPosition(routes.getCount() - 1)); i++) {
            idle();
        }
        assertEquals("Home media renderer", routes.getItemAtPosition(routes.getCount() - 1));
        // Choosing the renderer stops local playback and shows the indicator text naming it.
        routes.performItemClick(null, routes.getCount() - 1, 1);
        idle();
        assertFalse(video.isPlaying());
        assertEquals("Playing on Home media renderer",
                ((TextView) player.findViewById(R.id.playto_indicator_bar_textView)).getText().toString());
        // Two seconds of looper time let the remote position reach the controls, so the current
        // time leaves 0:00.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idle();
        assertNotEquals("0:00", ((TextView) player.findViewById(R.id.video_currenttime)).getText().toString());
    }

    @Test
    public void serverFolderDetailsCountNestedVideosAndMyLibraryComesBack() throws Exception {
        openServer();
        menu("Movies", "Details");
        // The counts include Extras/Bonus.mp4 nested under Movies, not only Film.
        assertTrue(dialogText(), dialogText().contains("|Folders|2|Items|2|"));

        mActivity.findViewById(R.id.action_button_title).performClick();
        idle();
        // Choosing My library returns to local media, where only Clips is listed.
        clickPopup(mActivity.getString(R.string.my_library));
        assertEquals(Arrays.asList("Clips"), rows());
    }

    @Test
    public void backFromServerFolderKeepsTheServerTitleAndPicker() throws Exception {
        // a video sorts before a folder whose album art the server finds
        Files.copy(new File(mDlna, "Shows/Ep1.mp4").toPath(), new File(mDlna, "Movies/Clip.mp4").toPath());
        Files.write(new File(mDlna, "Movies/Extras/Bonus.jpg").toPath(), new byte[] {1});
        openServer();
        click("Movies");
        assertEquals(Arrays.asList("Clip", "Extras", "Film"), rows());
        // Back from the folder must restore the top level and leave the picker showing the server
        // name. The picker must still switch to My library afterwards.
        mActivity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Movies", "Shows"), rows());
        View picker = mActivity.findViewById(R.id.action_button_title);
        assertTrue(picker.isShown());
        assertEquals(mDlna.getName(), ((TextView) picker.findViewById(R.id.action_text_title)).getText().toString());
        picker.performClick();
        idle();
        clickPopup(mActivity.getString(R.string.my_library));
        assertEquals(Arrays.asList("Clips"), rows());
    }

    private void optionsMenu(int id) throws InterruptedException {
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mActivity.getActionBarHandler().getMenu().findItem(id));
        idle();
    }

    private ListView search(String keyWord) throws InterruptedException {
        // Option 12 opens the search bar. The text is typed, and one second of clock time runs so
        // any delayed search work fires.
        optionsMenu(12);
        mActivity.getActionBarHandler().getSearchInputBar().setText(keyWord);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        return (ListView) mActivity.findViewById(R.id.video_list_view);
    }

    /**
     * The same first-text titles as rows(), but for a given list such as the search results.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(firstText(list.getChildAt(i)));
        }
        return titles;
    }

    @Test
    public void searchOnAHomeServerFindsItsVideosAndPlaysOne() throws Exception {
        openServer();
        ListView results = search("fil");
        // A header row comes before the match, so Film is at position 1, and the started intent
        // carries table id 0.
        assertEquals(Arrays.asList("All videos / 1 item", "Film"), titles(results));
        results.performItemClick(results.getChildAt(1), 1, 1);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(0, play.getIntExtra("com.galdador.android.clearfi.extra.DB_TBL_ID", -1));
        playsFilmFromTheServer(play);

        // A term with no matches shows the empty state with the no-match message.
        mActivity.getActionBarHandler().getSearchInputBar().setText("zzz");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_content_wrapper).getVisibility());
        assertEquals(mActivity.getString(R.string.no_items_match_your_search),
                ((TextView) mActivity.findViewById(R.id.id_no_video_title)).getText().toString());
        // the server answers a browse as the user leaves search
        ReflectionHelpers.<IDlnaServiceCallback>getField(mActivity, "mDlnaCallback").dmsActionPerformed(20001, 1, 0, null, 0);
        // No assertion follows, so the test passes as long as leaving search after that callback
        // does not throw.
        mActivity.onBackPressed();
        idle();
    }

    @Test
    public void searchWithACloudPcFindsCloudCollectionsAndVideos() throws Exception {
        // the queue was paused earlier, so a pin from the search stays queued
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.galdador.mvp.pref.DOWNLOAD_PAUSED_BY_USER", true).commit();
        signIn();
        start();
        // Observer count on the cloud media URI before searching; leaving search must bring it
        // back to this number.
        int observers = shadowOf(mActivity.getContentResolver()).getContentObservers(mActivity.getCloudMediaUri()).size();
        ListView results = search("i");
        assertEquals(Arrays.asList("Collections / 1 item", "Trip", "All videos / 1 item", "Hike"), titles(results));
        // Queues Hike for download from the search results, and the paused queue keeps it queued.
        TestScreen.menu(results, "Hike", "Download");
        mActivity.onBackPressed();
        idle();
        assertEquals(observers, shadowOf(mActivity.getContentResolver()).getContentObservers(mActivity.getCloudMediaUri()).size());
        results = search("i");
        // Position 1 is the Trip collection under its header, and clicking it opens the
        // collection's three videos.
        results.performItemClick(results.getChildAt(1), 1, 1);
        idle();
        assertEquals(Arrays.asList("Beach", "Hike", "Sea"), rows());
    }

    @Test
    public void homeServerVideoIsSharedFromATemporaryCopy() throws Exception {
        openServer();
        click("Movies");
        // Options 20, 13 and 20 are chosen in turn, and the latest dialog must not be left
        // showing.
        optionsMenu(20);
        optionsMenu(13);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        optionsMenu(20);
        click("Film");
        optionsMenu(8);
        // After a short wait, the chooser's send intent must point at a copy with the same bytes
        // as the server file.
        Thread.sleep(500);
        idle();
        Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(Files.readAllBytes(new File(mDlna, "Movies/Film.mp4").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void accountConfirmationYesSignsInAgainAndNoLeaves() throws Exception {
        // An account without the shared-data bundle makes start() open the confirmation screen.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"), null, null);
        start();
        Intent confirm = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AccountConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        AccountConfirmActivity dialog = Robolectric.buildActivity(AccountConfirmActivity.class, confirm).setup().get();
        // Yes leads to the sign-in screen, whose empty EditText takes the account name.
        find(dialog.getWindow().getDecorView(), dialog.getString(R.string.yes)).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                shadowOf(dialog).getNextStartedActivity()).setup().get();
        ((EditText) find(signIn.getWindow().getDecorView(), "")).setText("ann@example.com");
        find(signIn.getWindow().getDecorView(), "Sign in").performClick();
        // The confirmation result is delivered while the main screen is paused. After it resumes,
        // no further screen starts and the cloud collection is listed.
        mMain.pause();
        shadowOf(mActivity).receiveResult(confirm, shadowOf(dialog).getResultCode(), null);
        mMain.resume();
        idle();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(Arrays.asList("Trip"), rows());

        // A cancelled confirmation finishes the main screen.
        shadowOf(mActivity).receiveResult(confirm, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(mActivity.isFinishing());
    }
}
