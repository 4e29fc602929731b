/*
 * Robolectric tests of playing from VideoPlayer to other devices and of the play-to notification.
 * setUp points the c5video.cloud and c5video.dlna properties at two seeded folders, adds a cloud
 * account and starts MainActivity; tearDown clears both properties. openPlayer builds the player
 * and calls its VideoView's prepared listener by hand, and pickRoute opens the route dialog, waits
 * for the route and picks it. Notification 10001 is inflated from its big content view, so its
 * buttons are clicked like real views. mPlayer holds the latest player, and each openPlayer
 * replaces it.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.receiver.LockScreenMediaButtonReceiver;
import com.galdador.c5video.service.BasePlayToItem;
import com.galdador.c5video.service.CloudPCControl;
import com.galdador.c5video.service.IPlayToService;
import com.galdador.c5video.service.PlayToItem;
import com.galdador.c5video.service.PlayToService;
import com.galdador.c5video.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Playing to the cloud PC and the play-to notification with its buttons and media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayToDevicesTest {
    private MainActivity mMain;
    /**
     * Controller of the latest player; tests pause and stop it so the play-to notification is
     * posted.
     */
    private ActivityController<VideoPlayer> mPlayer;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // Cloud folder Trip with a 60-second Beach and a 40-second Hike, shown as totals 1:00 and
        // 0:40.
        System.setProperty("c5video.cloud", TestMedia.create("Trip/Beach.mp4", 60, "Trip/Hike.mp4", 40).getPath());
        // DLNA folder with a.mp4 and b.mp4, whose names show as notification titles.
        File media = TestMedia.create("Clips/a.mp4", 30, "Clips/b.mp4", 40);
        System.setProperty("c5video.dlna", media.getPath());
        Bundle data = new Bundle();
        data.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":12,\"DEVICE_ID\":34}");
        // The account is added before MainActivity is built, so the activity starts with it.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"), null, data);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mNotifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("c5video.dlna");
        System.clearProperty("c5video.cloud");
    }

    private void openPlayer(Intent intent) throws InterruptedException {
        mPlayer = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        idle();
        // Robolectric's VideoView never prepares media by itself; calling its listener with no
        // player lets the player go on as if the video had loaded.
        shadowOf((VideoView) mPlayer.get().findViewById(R.id.surface_view)).getOnPreparedListener().onPrepared(null);
        idle();
    }

    private void playTo(String route) throws InterruptedException {
        openPlayer(TestMedia.playAll(mMain));
        pickRoute(route);
    }

    private void pickRoute(String route) throws InterruptedException {
        mPlayer.get().findViewById(R.id.play_to_btn).performClick();
        idle();
        // The route chooser is a dialog fragment found by this tag; its view is the list of route
        // names.
        ListView routes = (ListView) ((DialogFragment) mPlayer.get().getSupportFragmentManager()
                .findFragmentByTag("PlayToBaseFragActivity")).getView();
        // Routes can appear later, so this idles up to 30 times until the name is listed.
        for (int i = 0; i < 30 && find(routes, route) < 0; i++) {
            idle();
        }
        // Only the position matters to the item click, so no view is passed.
        routes.performItemClick(null, find(routes, route), 0);
        idle();
        assertEquals("Playing on " + route, text(mPlayer.get(), R.id.playto_indicator_bar_textView));
    }

    /**
     * Index of the first item equal to the text, or -1 when absent.
     */
    private static int find(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private View notificationView() {
        // 10001 is the notification's id; it must exist, since null means nothing was posted.
        Notification n = shadowOf(mNotifications).getNotification(10001);
        assertNotNull(n);
        Context app = RuntimeEnvironment.getApplication();
        // RemoteViews.apply inflates the big layout into real views whose clicks send the
        // notification's intents.
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    private static int icon(View view) {
        // Resource id the pause button's drawable was created from, so a play or pause change can
        // be seen.
        return shadowOf(((ImageView) view.findViewById(R.id.btn_pause)).getDrawable()).getCreatedFromResId();
    }

    private void click(String title) throws InterruptedException {
        View list = mMain.findViewById(R.id.id_videoListView);
        // The video list when a folder is open, otherwise the album list.
        AdapterView<?> view = (AdapterView<?>) (list != null ? list : mMain.findViewById(R.id.id_albumListView));
        for (int i = 0; i < view.getChildCount(); i++) {
            if (title.equals(((TextView) view.getChildAt(i).findViewById(R.id.id_video_name)).getText().toString())) {
                view.performItemClick(view.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Fails with the title not found.
        throw new AssertionError(title);
    }

    private void playOnCloudPC(String... pins) throws InterruptedException {
        // Opens Trip and clicks each named video, waits half a second of real time, then clicks
        // the first again; the intent that click starts opens the player.
        click("Trip");
        for (String pin : pins) {
            click(pin);
        }
        Thread.sleep(500);
        click(pins[0]);
        openPlayer(shadowOf(mMain).getNextStartedActivity());
        pickRoute("Cloud PC");
    }

    @Test
    public void aSecondDisplayShowsThePlayingVideoOnItsPresentation() throws Exception {
        // An external display with the presentation flag, so its name shows as a route.
        Display display = ((DisplayManager) mMain.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(
                ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL));
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        playTo(display.getName());
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(display.getDisplayId(), presentation.getDisplay().getDisplayId());
    }

    @Test
    public void cloudVideoPlaysOnTheCloudPCAndItsPositionMovesTheControls() throws Exception {
        playOnCloudPC("Beach");
        VideoView video = (VideoView) mPlayer.get().findViewById(R.id.surface_view);
        assertFalse(video.isPlaying());
        // Advances 3 s of looper time, so the position from the cloud PC moves the current time
        // away from 0:00.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        idle();
        assertNotEquals("0:00", text(mPlayer.get(), R.id.video_currenttime));
        assertEquals("1:00", text(mPlayer.get(), R.id.video_totaltime));

        // Stopping the player posts the notification; its content intent reopens the player, still
        // on the cloud PC and at 1:00.
        mPlayer.pause().stop();
        idle();
        assertEquals("Beach", ((TextView) notificationView().findViewById(R.id.mediaTitle)).getText().toString());
        openPlayer(shadowOf(shadowOf(mNotifications).getNotification(10001).contentIntent).getSavedIntent());
        assertEquals("Playing on Cloud PC", text(mPlayer.get(), R.id.playto_indicator_bar_textView));
        assertEquals("1:00", text(mPlayer.get(), R.id.video_totaltime));
    }

    @Test
    public void seekingToTheEndOnTheCloudPCMovesTheListToTheNextVideo() throws Exception {
        playOnCloudPC("Beach", "Hike");
        SeekBar progress = (SeekBar) mPlayer.get().findViewById(R.id.video_progress_bar);
        // A user change to 990 near the end; after five 1-second rounds the player has moved to
        // Hike, 40 s, shown as 0:40.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 990, true);
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            idle();
        }
        assertEquals("0:40", text(mPlayer.get(), R.id.video_totaltime));
    }

    @Test
    public void notificationWhilePlayingToARendererControlsItAndReopensThePlayer() throws Exception {
        // the host's media button receivers: released on close, registered again on the next play
        Map<?, ?> receivers = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Class.forName(
                "android.media.session.MediaSessionLegacyHelper"), "getHelper", ReflectionHelpers.ClassParameter.from(Context.class, mMain)), "mSessions");
        int others = receivers.size();
        playTo("Home media renderer");
        mPlayer.pause().stop();
        idle();
        View view = notificationView();
        assertEquals("a.mp4", ((TextView) view.findViewById(R.id.mediaTitle)).getText().toString());
        assertEquals("Playing on Home media renderer",
                ((TextView) view.findViewById(R.id.playToRouteName)).getText().toString());

        // Next moves from a.mp4 to b.mp4.
        view.findViewById(R.id.btn_next).performClick();
        idle();
        view = notificationView();
        assertEquals("b.mp4", ((TextView) view.findViewById(R.id.mediaTitle)).getText().toString());
        int before = icon(view);
        view.findViewById(R.id.btn_pause).performClick();
        idle();
        assertNotEquals(before, icon(notificationView()));

        // An explicit media-button broadcast with a previous key-down takes playback back to
        // a.mp4.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(mMain, LockScreenMediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        mMain.sendBroadcast(key);
        idle();
        assertEquals("a.mp4", ((TextView) notificationView().findViewById(R.id.mediaTitle)).getText().toString());

        Intent reopen = shadowOf(shadowOf(mNotifications).getNotification(10001).contentIntent).getSavedIntent();
        openPlayer(reopen);
        assertEquals("Playing on Home media renderer", text(mPlayer.get(), R.id.playto_indicator_bar_textView));
        mPlayer.get().findViewById(R.id.next_btn).performClick();
        mPlayer.pause().stop();
        idle();
        assertEquals("b.mp4", ((TextView) notificationView().findViewById(R.id.mediaTitle)).getText().toString());
        notificationView().findViewById(R.id.btn_close).performClick();
        idle();
        // Close removes the notification and releases its media button session, so the map shrinks
        // back to the baseline, and a new play registers one again.
        assertNull(shadowOf(mNotifications).getNotification(10001));
        assertEquals(others, receivers.size());
        playTo("Home media renderer");
        assertTrue(receivers.size() > others);
    }

    @Test
    public void anIndexPastTheListIsIgnoredAndTheCloudPCVolumeKeepsItsScale() throws Exception {
        playTo("Home media renderer");
        // The play-to service is reached through the player's private mControl field.
        IPlayToService service = ReflectionHelpers.getField(ReflectionHelpers.getField(mPlayer.get(), "mControl"), "mPlayToService");
        List<PlayToItem> items = service.getPlayToItems();
        // An index equal to the size is one past the end; the call and the one below with index 1
        // in a one-item list must not break playing.
        service.setPlayToItems(items, items.size(), false);
        idle();
        service.setBasePlayToItems(Collections.singletonList(new BasePlayToItem(1, 1)), 1, false);
        idle();
        CloudPCControl cloudPC = new CloudPCControl(Robolectric.setupService(PlayToService.class), null, null);
        // Round trip through the device scale: volume 7 in gives 7 back, with no rounding loss.
        assertEquals(7, cloudPC.getAndroidVolume(cloudPC.getDeviceVolume(7)), 0);
    }
}
