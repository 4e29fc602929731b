/*
 * Robolectric tests that drive the library screens as a user would and check the texts, intents
 * and stored values that result. Each test builds real activities, then reads what they showed
 * through ShadowDialog's latest dialog or the shadow's record of started activities. setUp seeds
 * two videos in a Holiday folder and saves the default locale, which tearDown puts back because
 * the termination test changes it for each case. Tests that need a signed-in user add an account
 * of the cloud account type, with a shared-account JSON extra, before startMain, so MainActivity
 * starts with it. Activities started for a result are built from the recorded intent, and their
 * result is handed back with receiveResult.
 */
package com.galdador.c5video;

import static com.galdador.c5video.TestScreen.find;
import static com.galdador.c5video.TestScreen.idle;
import static com.galdador.c5video.TestScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.ui.WelcomePageActivity;
import com.galdador.c5video.ui.component.TerminationNoticeActivity;
import com.galdador.c5video.utility.InfoGenerator;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.ui.DownloadDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** DLNA details, the welcome page, the banners with the termination notice, and the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * Application context for the cache database, the account manager and Formatter, so expected
     * sizes use the same resources as the app.
     */
    private Context mApp;
    /**
     * Default locale as it was before the test.
     */
    private Locale mLocale;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mLocale = Locale.getDefault();
        // Two local videos in one folder, so MainActivity has media when it starts; the returned
        // folder is not needed here.
        TestMedia.create("Holiday/beach.mp4", 5, "Holiday/hills.mp4", 7);
    }

    @After
    public void tearDown() {
        // Restores the locale after each test, since the termination test leaves German as the
        // default.
        Locale.setDefault(mLocale);
    }

    /**
     * Gathers the texts under the decor view of whichever dialog was shown last, into a new list,
     * so it must be called right after the show it is meant to read.
     */
    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * setup runs create, start and resume; TestScreen.idle is then called before the screen is
     * returned to the test.
     */
    private MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Builds a cache row in the given table, always with album Trips, and returns the id that
     * insertVideo gives back, which the tests pass to getDetailInfo.
     */
    private long insertVideo(DBManager db, int table, String title, long size, String date) {
        DlnaVideo video = new DlnaVideo();
        video.setTitle(title);
        video.setAlbum("Trips");
        video.setFileSize(size);
        video.setDateTaken(date);
        return db.insertVideo(table, video);
    }

    /**
     * Shows the dialog so ShadowDialog records it as the latest one for dialogTexts.
     */
    private static void showDetails(Activity activity, DetailDialogBuilder.DetailDialogInfo info) {
        DetailDialogBuilder builder = new DetailDialogBuilder(activity);
        builder.setInfo(info);
        builder.show();
    }

    @Test
    public void dlnaVideoDetailsComeFromTheCache() {
        DBManager db = new DBManager(mApp);
        // 3 << 20 is 3,145,728 bytes (3 MiB); the expected text is formatted by
        // Formatter.formatFileSize with the same context rather than written out, so it follows
        // the platform's units.
        long id = insertVideo(db, 0, "Sunset", 3 << 20, "2020-01-05T10:00:00");
        // Size 0 and no date: the details for this row show Unknown.
        long unsized = insertVideo(db, 0, "Dawn", 0, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        showDetails(activity, InfoGenerator.getDetailInfo(id, db, activity));
        assertEquals(Arrays.asList("Details", "Name", "Sunset", "File", "Sunset", "Album", "Trips", "Size",
                Formatter.formatFileSize(mApp, 3 << 20), "OK"), dialogTexts());
        showDetails(activity, InfoGenerator.getDetailInfo(unsized, db, activity));
        assertTrue(dialogTexts().contains("Unknown"));
        // id + 100 is past both rows inserted above, and a missing id gives null instead of dialog
        // info.
        assertNull(InfoGenerator.getDetailInfo(id + 100, db, activity));
    }

    @Test
    public void dlnaFolderDetailsSpanTheDatesOfItsVideos() {
        DBManager db = new DBManager(mApp);
        // Four rows in table 1: b has no date, c is the earliest and d the latest.
        long[] ids = {insertVideo(db, 1, "a", 1, "2020-01-05T10:00:00"), insertVideo(db, 1, "b", 1, null),
            insertVideo(db, 1, "c", 1, "2019-12-31T23:00:00"), insertVideo(db, 1, "d", 1, "2020-02-01T00:00:00")};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        showDetails(activity, InfoGenerator.getDetailInfo(ids, db, "Trips"));
        // The Date line spans the earliest to the latest date, c to d; b's null date is left out
        // and a falls between them.
        assertEquals(Arrays.asList("Details", "Name", "Trips", "Folders", "1", "Items", "4", "Date",
                "2019-12-31T23:00:00 - 2020-02-01T00:00:00", "Size", "Unknown", "OK"), dialogTexts());
    }

    @Test
    public void downloadDialogShowsProgressAndItsCancelButtonCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadDialog dialog = new DownloadDialog(activity);
        // One-element array, so the anonymous listener can set a flag the test reads; captured
        // locals must be effectively final.
        final boolean[] cancelled = new boolean[1];
        dialog.setNegativeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled[0] = true;
            }
        });
        // Max 100, 10 items in total, item 3, value 40; the message then reads "40% (3/10)" and
        // the bar's progress is 40.
        dialog.setProgressMaxValue(100);
        dialog.setDownloadProgressTotalItems(10);
        dialog.setDownloadProgress(3);
        dialog.setProgressValue(40);
        dialog.show();
        TextView message = (TextView) dialog.findViewById(com.galdador.cloudmediacorelib.R.id.dialog_text_message);
        assertEquals("40% (3/10)", message.getText().toString());
        assertEquals(40, ((ProgressBar) dialog.findViewById(com.galdador.cloudmediacorelib.R.id.progressBar_download))
                .getProgress());

        // The cancel button calls the listener, closes the dialog and resets the message to "0%
        // (0/0)".
        dialog.findViewById(com.galdador.cloudmediacorelib.R.id.dialog_button_cancel).performClick();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
        assertEquals("0% (0/0)", message.getText().toString());
    }

    @Test
    public void terminationAnnouncedByTheUpdateCheckOpensTheNoticeInTheDeviceLanguage() throws Exception {
        // The changelog property carries the termination stage 2, which the start stores as
        // key_termination_announce_stage.
        System.setProperty("c5video.changelog", "@TERMINATION@2");
        // The cloud property takes the value of the c5video.media property.
        System.setProperty("c5video.cloud", System.getProperty("c5video.media"));
        Bundle data = new Bundle();
        data.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":12,\"DEVICE_ID\":34}");
        AccountManager.get(mApp).addAccountExplicitly(
                new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"), null, data);
        MainActivity main = startMain();
        // Both properties are cleared before any assertion, so a failed assertion cannot leave
        // them set for later tests.
        System.clearProperty("c5video.changelog");
        System.clearProperty("c5video.cloud");
        assertEquals(2, PreferencesManager.getInt(main, "key_termination_announce_stage", 0));
        View banner = main.findViewById(R.id.banner);
        assertEquals(main.getString(R.string.important_message_transactions),
                ((TextView) banner.findViewById(R.id.banner_text)).getText().toString());
        banner.performClick();
        // The intent started by the banner click is reused to open the notice once for each locale
        // case.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Each case is language, country and the fragment expected after "about:blank#":
        // Traditional and Simplified Chinese keep their region, Brazilian Portuguese maps to plain
        // pt, European Portuguese keeps pt_PT, and German falls back to en.
        String[][] cases = {{"zh", "TW", "zh_TW"}, {"zh", "CN", "zh_CN"}, {"pt", "BR", "pt"}, {"pt", "PT", "pt_PT"},
            {"de", "DE", "en"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // A new activity for each case, so the notice is loaded under the default locale just
            // set.
            TerminationNoticeActivity notice = Robolectric.buildActivity(TerminationNoticeActivity.class, intent).setup().get();
            assertEquals("about:blank#" + c[2],
                    shadowOf((WebView) notice.findViewById(R.id.notice_content)).getLastLoadedUrl());
        }
    }

    /**
     * MainActivity opens the welcome page for a result; the page is built from that recorded
     * intent.
     */
    private WelcomePageActivity startWelcome(MainActivity main) throws InterruptedException {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class, intent).setup().get();
        idle();
        return welcome;
    }

    @Test
    public void welcomePageSignsInThroughTheSignInScreen() throws Exception {
        // No account is added here, so MainActivity opens the welcome page.
        WelcomePageActivity welcome = startWelcome(startMain());
        Intent signInIntent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        View form = signIn.getWindow().getDecorView();
        ((EditText) find(form, "")).setText("ann@example.com");
        // The address typed above becomes the name of the account checked below.
        find(form, "Sign in").performClick();

        // Hands the sign-in screen's result code back to the welcome page under the same intent it
        // started, as if sign-in had finished.
        shadowOf(welcome).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);
        Account[] accounts = AccountManager.get(mApp).getAccountsByType("com.galdador.accounts.ACERCLOUD");
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        // After a sign-in the welcome page finishes with RESULT_OK.
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }

    @Test
    public void welcomePageLaterIsPassedOnAndRemembered() throws Exception {
        MainActivity main = startMain();
        WelcomePageActivity welcome = startWelcome(main);
        Intent signInIntent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // Later leaves without signing in, so no account is added.
        find(signIn.getWindow().getDecorView(), "Later").performClick();

        shadowOf(welcome).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);
        assertEquals(0, AccountManager.get(mApp).getAccountsByType("com.galdador.accounts.ACERCLOUD").length);
        // The welcome page's result goes on to MainActivity, which records the choice that
        // Sys.isSignInLater reads.
        shadowOf(main).receiveResult(welcome.getIntent(), shadowOf(welcome).getResultCode(), null);
        assertTrue(Sys.isSignInLater(mApp));
    }

    @Test
    public void noCloudPcBannerLeadsToConnectDevice() throws Exception {
        Bundle data = new Bundle();
        // An account is present and no cloud property is set; the banner is visible and opens
        // ConnectDeviceActivity.
        data.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":12,\"DEVICE_ID\":34}");
        AccountManager.get(mApp).addAccountExplicitly(
                new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"), null, data);
        MainActivity main = startMain();
        View banner = main.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        assertEquals(ConnectDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
