/*
 * Drives the video player activity through Robolectric. setUp makes a two-item media tree and a
 * main screen, then each test opens VideoPlayer either from that list or from a view intent. The
 * shadowed VideoView never prepares or completes by itself, so the helpers fire its prepared,
 * completion and error listeners by hand. They also run the main looper after every action, so
 * posted work lands before the assertions. The tests cover playlist stepping and finishing,
 * seeking, volume, hiding the controller, the menu's share, details and delete, media-button and
 * headset pauses, audio focus loss, and the play-to route picker on both screens.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.receiver.MediaButtonIntentReceiver;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.utility.RepeatingImageButton;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The player, its menu and buttons, media buttons and the play-to picker. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Temporary media folder made by TestMedia.create. Tests build file paths under it, and the
     * play-to test points the c5video.dlna property at it.
     */
    private File mRoot;
    private MainActivity mMain;
    private VideoPlayer mPlayer;
    private VideoView mVideo;

    @Before
    public void setUp() throws Exception {
        // Two videos, a.mp4 and b.mp4, sit in one Trips folder, so the playlist has exactly two
        // entries for the stepping and end-of-list checks.
        mRoot = TestMedia.create("Trips/a.mp4", 30, "Trips/b.mp4", 40);
        // The main activity must exist before any test runs, since startFromList builds its play
        // intent from it and the play-to test opens its toolbar menu.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs every message already queued on the main looper. It is called after each action because
     * clicks, broadcasts and listener calls post their effects instead of applying them at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startFromList() {
        start(TestMedia.playAll(mMain));
    }

    /**
     * Creates and fully starts the player with the given intent, then finds its VideoView and
     * marks it prepared. mVideo is only valid after this call.
     */
    private void start(Intent intent) {
        mPlayer = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        idle();
        mVideo = (VideoView) mPlayer.findViewById(R.id.surface_view);
        prepared();
    }

    /**
     * The shadow VideoView never prepares on its own, so this invokes the listener the player
     * registered, passing a null player, and lets the resulting posts run. Every playing-state
     * assertion depends on it.
     */
    private void prepared() {
        shadowOf(mVideo).getOnPreparedListener().onPrepared(null);
        idle();
    }

    /**
     * Polls up to 50 times, 100 ms apart (about five seconds in all), running the looper each
     * round. It returns quietly on timeout, so the assertion after it is what fails.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Path the player last handed to the shadow VideoView. Tests match only its suffix because the
     * temporary root differs on every run.
     */
    private String path() {
        return shadowOf(mVideo).getVideoPath();
    }

    private void click(int id) {
        mPlayer.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks the entry with the given text in the application's most recently shown popup window.
     * The popup must already be open.
     */
    private void clickPopupItem(String text) {
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(content, text).performClick();
        idle();
    }

    @Test
    public void playlistFromTheListPlaysPausesSkipsAndEndsAtTheLastItem() {
        startFromList();
        assertTrue(path().endsWith("Trips/a.mp4"));
        assertTrue(mVideo.isPlaying());

        click(R.id.pause_btn);
        assertFalse(mVideo.isPlaying());
        click(R.id.pause_btn);
        assertTrue(mVideo.isPlaying());

        click(R.id.next_btn);
        assertTrue(path().endsWith("Trips/b.mp4"));
        // Stepping past either end keeps the current item: next on b stays on b, and prev on a
        // stays on a.
        click(R.id.next_btn);
        assertTrue(path().endsWith("Trips/b.mp4"));
        click(R.id.prev_btn);
        assertTrue(path().endsWith("Trips/a.mp4"));
        click(R.id.prev_btn);
        assertTrue(path().endsWith("Trips/a.mp4"));
        // Reloading a.mp4 through prev needs a fresh prepared call before a completion can be
        // simulated against it.
        prepared();

        // Completion of a.mp4 advances to b.mp4 and keeps the player open. Completion of the last
        // item finishes the activity.
        shadowOf(mVideo).getOnCompletionListener().onCompletion(null);
        idle();
        assertTrue(path().endsWith("Trips/b.mp4"));
        assertFalse(mPlayer.isFinishing());
        prepared();
        shadowOf(mVideo).getOnCompletionListener().onCompletion(null);
        assertTrue(mPlayer.isFinishing());
    }

    @Test
    public void playAfterAMissingItemFailedKeepsThePlayerOpen() {
        // Position 5 lies past the two-item playlist. After the error listener fires, pressing
        // play must not close the player.
        start(TestMedia.playAll(mMain).putExtra("com.galdador.c5video.extra.PLAYER_SELECTED_POSITION", 5));
        mVideo.pause();
        shadowOf(mVideo).getOnErrorListener().onError(null, 1, 0);
        click(R.id.pause_btn);
        assertFalse(mPlayer.isFinishing());
    }

    @Test
    public void viewIntentPlaysTheFileSeeksSetsVolumeAndTogglesTheController() {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(mRoot, "Trips/a.mp4")), "video/*"));
        assertTrue(path().endsWith("Trips/a.mp4"));
        assertTrue(mVideo.isPlaying());

        SeekBar progress = (SeekBar) mPlayer.findViewById(R.id.video_progress_bar);
        // Simulates a user drag to 500 on the progress bar; the test expects this to land at 15000
        // ms.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
        assertEquals(15000, mVideo.getCurrentPosition());

        RepeatingImageButton next = (RepeatingImageButton) mPlayer.findViewById(R.id.next_btn);
        // A long click on next while it is pressed seeks forward instead of skipping. From 15000
        // it reaches 20000, and the file stays a.mp4.
        next.setPressed(true);
        next.performLongClick();
        idle();
        assertEquals(20000, mVideo.getCurrentPosition());
        next.setPressed(false);
        assertTrue(path().endsWith("Trips/a.mp4"));

        AudioManager audio = (AudioManager) mPlayer.getSystemService(Activity.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) mPlayer.findViewById(R.id.volume_bar);
        // Moving the volume bar to 3 sets the music stream to 3. The volume-up key then raises it
        // to 4, and the bar follows to 4.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(mPlayer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, volume.getProgress());

        View controller = mPlayer.findViewById(R.id.video_player_controller);
        assertEquals(View.VISIBLE, controller.getVisibility());
        // Six seconds of looper time with no input hide the controller. After that, each
        // touch-down toggles it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, controller.getVisibility());
        mPlayer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, controller.getVisibility());
        mPlayer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, controller.getVisibility());

        click(R.id.video_title_back_btn);
        assertTrue(mPlayer.isFinishing());
    }

    @Test
    public void menuSharesShowsDetailsAndDeletesAfterConfirmation() throws Exception {
        startFromList();
        File a = new File(mRoot, "Trips/a.mp4");

        click(R.id.share_btn);
        // Share starts a chooser that wraps an ACTION_SEND intent whose stream extra holds the
        // video.
        Intent chooser = shadowOf(mPlayer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The menu key opens the popup menu that clickPopupItem reads. Its details dialog must
        // show the file name.
        mPlayer.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        clickPopupItem(mPlayer.getString(R.string.menu_view_details));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "a.mp4"));
        ShadowDialog.getLatestDialog().dismiss();

        // Delete pauses playback and asks for confirmation; only OK removes the file.
        click(R.id.delete_btn);
        clickPopupItem(mPlayer.getString(R.string.menu_delete_from_this_device));
        assertFalse(mVideo.isPlaying());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mPlayer.getString(android.R.string.ok)).performClick();
        // After OK, the player finishes with RESULT_OK, carries the deleted path as an extra and
        // shows a toast.
        waitUntil(() -> mPlayer.isFinishing());
        assertFalse(a.exists());
        assertTrue(mPlayer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mPlayer).getResultCode());
        assertEquals(a.getPath(), shadowOf(mPlayer).getResultIntent().getStringExtra("com.galdador.c5video.extra.PLAYER_DELETEDURL"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deleteOfAVideoThatCannotBeRemovedReportsAnError() throws Exception {
        startFromList();
        File a = new File(mRoot, "Trips/a.mp4");
        // a folder that is not empty cannot be removed, as a file in a read-only place
        assertTrue(a.delete() && new File(a, "part").mkdirs());
        click(R.id.delete_btn);
        clickPopupItem(mPlayer.getString(R.string.menu_delete_from_this_device));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mPlayer.getString(android.R.string.ok)).performClick();
        // Even when the delete fails, the test waits for the player to finish, and the last toast
        // must read the error string.
        waitUntil(() -> mPlayer.isFinishing());
        assertEquals(mPlayer.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaButtonsHeadsetUnplugAndFocusLossPause() {
        startFromList();
        // Explicit intent to the app's media button receiver. It is copied for each key so every
        // broadcast carries exactly one KeyEvent.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(mPlayer, MediaButtonIntentReceiver.class));
        mPlayer.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        idle();
        assertFalse(mVideo.isPlaying());
        mPlayer.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle();
        assertTrue(mVideo.isPlaying());

        mVideo.seekTo(5000);
        // A headset plug broadcast with state 0 must pause playback.
        mPlayer.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(mVideo.isPlaying());

        click(R.id.pause_btn);
        assertTrue(mVideo.isPlaying());
        AudioManager audio = (AudioManager) mPlayer.getSystemService(Activity.AUDIO_SERVICE);
        // Calls the focus listener from the player's last focus request with a permanent loss;
        // playback must stop.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(mVideo.isPlaying());
    }

    /**
     * Idles first so a pending fragment transaction commits, then looks the picker up by its tag.
     * The result is null if the picker was never shown.
     */
    private DialogFragment picker(android.support.v4.app.FragmentActivity activity) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayToBaseFragActivity");
    }

    @Test
    public void playToOnTheMainPageAndThePlayerListsTheRoutesAndPickingThisDeviceKeepsLocalPlayback() throws Exception {
        ((Toolbar) mMain.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(25, 0);
        // On the main screen the picker lists this device as its first entry.
        DialogFragment picker = picker(mMain);
        assertEquals("This device", ((ListView) picker.getView()).getItemAtPosition(0));
        picker.dismiss();

        // With c5video.dlna pointing at the media folder, the test expects a second route, Home
        // media renderer, to appear. The list fills later, hence the wait for two entries.
        System.setProperty("c5video.dlna", mRoot.getPath());
        startFromList();
        click(R.id.play_to_btn);
        picker = picker(mPlayer);
        ListView list = (ListView) picker.getView();
        waitUntil(() -> list.getCount() == 2);
        assertEquals("This device", list.getItemAtPosition(0));
        assertEquals("Home media renderer", list.getItemAtPosition(1));
        // Picking this device dismisses the picker and leaves a.mp4 playing locally.
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(picker.isAdded());
        assertTrue(path().endsWith("Trips/a.mp4"));
        assertTrue(mVideo.isPlaying());
    }

    @Test
    public void routeEventsQueuedWhenThePlayToServiceDisconnectsAreDropped() throws Exception {
        // Adds and changes a route, then reports the play-to service disconnected before the
        // looper runs. After idling, no route may be selected.
        PacrelableRouteInfo tv = new PacrelableRouteInfo(new MediaRouter.RouteInfo("tv", "TV", "", 2, 100));
        mMain.onRouteAdded(tv);
        mMain.onRouteChanged(tv);
        mMain.onServiceDisConnected();
        idle();
        assertNull(mMain.getSelectedRoute());
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the renderer setting is cleared to keep it out of
        // later tests.
        System.clearProperty("c5video.dlna");
    }
}
