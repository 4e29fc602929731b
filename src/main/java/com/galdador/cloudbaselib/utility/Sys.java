/*
 * Static helpers for account state, storage paths and space, preference flags, transfer counts and
 * broadcasts, and a background cloud media sync. Flags live in the app's default preferences and
 * suite-wide cloud PC values in GlobalPreferencesManager. The cloud PC device id stored there ties
 * the parts together: unlinking removes it, and the sync and the download count read it, using -1
 * when it is absent. startCloudMediaDbSync gates startCloudMediaDbSyncDirectly, which allows one
 * sync at a time through sSyncing and always ends a started sync with an
 * ACTION_MEDIA_SYNC_COMPLETE broadcast.
 */
package com.galdador.cloudbaselib.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;

import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.ReportEventDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.igware.Utils;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.uploader.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Static helpers shared by the media apps of the suite.
 */
public class Sys {
    private static final String TAG = "Sys";

    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";
    public static final String ACTION_MEDIA_SYNC_COMPLETE = "com.galdador.c5video.action.ACTION_MEDIA_SYNC_COMPLETE";
    public static final String EXTRA_SYNC_COMPLETE_RESULT = "com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT";
    public static final String ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2 =
            "com.galdador.c5video.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_VIDEO";
    public static final String KEY_UPDATE_VERSION_FROM_2_1_TO_2_2 = "key_update_version_from_2_1_to_2_2";
    public static final String KEY_DOWNLOAD_PATH = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";
    public static final String KEY_DOWNLOAD_PAUSED_BY_USER = "com.galdador.mvp.pref.DOWNLOAD_PAUSED_BY_USER";
    private static final String KEY_CURRENT_THUMB_DB_PATH = "key_current_thumb_db_path";
    private static final String KEY_SIGN_IN_LATER = "key_sign_in_later";
    private static final String KEY_DB_UPDATE_TRIGGERED = "key_thumb_db_update_triggered";
    private static final String KEY_FIRST_APP_START_REPORTED = "key_first_app_start_reported";
    private static final String THUMB_DB_FOLDER = "thumbs";
    /**
     * Indexed by app type (0, 1, 2) to build the transfer broadcast action names.
     */
    private static final String[] MEDIA_NAMES = { "MUSIC", "VIDEO", "PHOTO" };
    /**
     * Queried only by triggerDbUpdate.
     */
    private static final Uri THUMBNAIL_URI = Uri.parse("content://com.galdador.c5video.ThumbnailProvider/DBThumbs_video");

    /**
     * Set while a sync thread runs; shared by every caller in the process.
     */
    private static final AtomicBoolean sSyncing = new AtomicBoolean(false);

    private Sys() {
    }

    public static boolean isSignedInAcerCloud(Context context) {
        // Any account of this type counts as signed in.
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0;
    }

    public static String getAcerCloudId(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // The first account's name, or "" when there is none.
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /** The device was unlinked on the web: the account and its cloud PC are forgotten. */
    public static void unlinkDeviceFromWeb(Context context) {
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            // Every account of the type is removed, not only the first.
            am.removeAccountExplicitly(account);
        }
        // With the device id gone, getTransmissionCount and the sync thread read -1 as the cloud
        // PC id.
        GlobalPreferencesManager.remove(context, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID);
    }

    public static boolean isSignInLater(Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_SIGN_IN_LATER, false);
    }

    public static void setSignInLater(Context context, boolean later) {
        getDefaultPrefs(context).edit().putBoolean(KEY_SIGN_IN_LATER, later).commit();
    }

    public static long getCloudPCInfoInGlobalSP(Context context, String key, long defValue) {
        // Reads from the suite-wide preferences, not from this app's own preferences.
        return GlobalPreferencesManager.getLong(context, key, defValue);
    }

    /** True when the portal app that keeps the suite's shared settings is installed. */
    public static boolean checkPortalAvailable(Activity activity) {
        boolean available = Utils.isUsePortal(activity);
        L.i(TAG, "portal available: " + available);
        return available;
    }

    /** 0 music, 1 video, 2 photo. */
    public static int getAppType(String packageName) {
        // The check is case-insensitive. "music" is tested before "photo", so a name containing
        // both gives 0, and null or any other name gives 1.
        String name = packageName != null ? packageName.toLowerCase() : "";
        if (name.contains("music")) {
            return 0;
        } else if (name.contains("photo")) {
            return 2;
        }
        return 1;
    }

    public static String getAppTitleId(String packageName) {
        // Two 8-digit upper-case hex fields: for a video package the result starts with 00000001.
        // A negative hashCode prints as its unsigned form, so a hash of -1 gives FFFFFFFF.
        return String.format("%08X%08X", getAppType(packageName), packageName != null ? packageName.hashCode() : 0);
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet; a 360dp phone does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The primary external storage root, or null when it is not mounted. */
    public static String getExternalStorageDirectory(Context context) {
        if (!isExternalStorageAvailable()) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /** The thumbnail database folder of this app under the storage root, or null without a root. */
    public static String getExternalThumbDBLocationPath(Context context, String storageRoot) {
        if (storageRoot == null) {
            return null;
        }
        // Builds <root>/Android/data/<package>/thumbs; the root gets a trailing separator first,
        // so both "/sdcard" and "/sdcard/" work.
        File dir = new File(includeTrailingPathDelimitor(storageRoot) + "Android/data/"
                + context.getPackageName() + "/" + THUMB_DB_FOLDER);
        // An existing folder is used as is; the folder is created only when missing, and null is
        // returned when creation fails.
        if (!dir.exists() && !dir.mkdirs()) {
            L.w(TAG, "cannot create thumb db folder " + dir);
            return null;
        }
        // Returned with a trailing separator, so callers can append a file name directly.
        return includeTrailingPathDelimitor(dir.getAbsolutePath());
    }

    public static String getCurrentThumbDBPath(Context context, String defPath) {
        return getDefaultPrefs(context).getString(KEY_CURRENT_THUMB_DB_PATH, defPath);
    }

    public static void setCurrentThumbDBPath(Context context, String path) {
        getDefaultPrefs(context).edit().putString(KEY_CURRENT_THUMB_DB_PATH, path).commit();
    }

    /** The folder pinned cloud videos are downloaded to: the chosen download path, else the app's movies folder. */
    public static String getDownloadStorageLocation(Context context) {
        // A stored download path always wins; the fallbacks apply only when none is stored.
        String path = PreferencesManager.getString(context, KEY_DOWNLOAD_PATH, null);
        if (path == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir == null) {
                // When external files are unavailable, the fallback is a Movies folder under
                // internal files; it is not created here.
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
            }
            path = dir.getAbsolutePath();
        }
        return path;
    }

    public static long getSDFreeSpace(String path) {
        if (path == null) {
            return 0L;
        }
        File file = new File(path);
        // Walks up to the nearest existing ancestor, so a folder not yet created still reports the
        // space of its volume; for example, a missing /sdcard/Movies/new is measured at
        // /sdcard/Movies.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // A relative path can run out of parents, giving 0.
        return file != null ? file.getUsableSpace() : 0L;
    }

    public static long getSDTotalSpace() {
        return isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().getTotalSpace() : 0L;
    }

    public static long getSDUsedSpace() {
        if (!isExternalStorageAvailable()) {
            return 0L;
        }
        File root = Environment.getExternalStorageDirectory();
        // Usable space excludes space reserved for the system, so that reserved space counts as
        // used here.
        return root.getTotalSpace() - root.getUsableSpace();
    }

    public static String getSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String includeTrailingPathDelimitor(String path) {
        // Null is returned unchanged; "/a" becomes "/a/", and "/a/" stays the same.
        if (path == null || path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // The destination is created or truncated; if opening it fails, the inner finally is
            // skipped and the outer one still closes the input.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The output is closed before the input, and both are closed even when a read or
                // write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String md5(String text) {
        try {
            // The text is encoded as UTF-8 before hashing, so the same string gives the same
            // digest on any device charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from sign-extending: the byte -1 gives
                // "ff". The result is 32 lower-case hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // Covers the checked exception of getBytes for the charset name; both failures become
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String preventNullString(String value, String defValue) {
        return value != null ? value : defValue;
    }

    /** Escapes a value for "LIKE '%value%' ESCAPE '\'": \ % _ get a backslash, ' is doubled. */
    public static String replaceSqlSpecialChar(String value) {
        if (value == null) {
            return "";
        }
        // The backslash is escaped first; done later, it would double the backslashes added for %
        // and _. For example, 50%_a'b becomes 50\%\_a''b.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    public static String getLocalIpAddress(Context context) {
        return NetworkUtility.getIPAddress(true);
    }

    public static PullToRefreshAttacher getPullToRefreshAttacher(Activity activity, int minPullDistance) {
        return PullToRefreshAttacher.get(activity, minPullDistance);
    }

    public static ProgressDialog showProgressDialog(Context context, int titleRes, int messageRes, boolean cancelable) {
        // The dialog is returned without being shown; the caller calls show() and owns its
        // dismissal.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(titleRes);
        dialog.setMessage(context.getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Shows or hides the progress view (progressId) inside the menu item's action view, and the item. */
    public static void showProgressbar(MenuItem item, int progressId, boolean visible) {
        if (item == null) {
            return;
        }
        View actionView = MenuItemCompat.getActionView(item);
        if (actionView != null) {
            View progress = actionView.findViewById(progressId);
            if (progress != null) {
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        // Hiding the progress also hides the whole menu item, and showing it shows the item again.
        item.setVisible(visible);
    }

    /** The cloud icon of a cloud item: its own icon while the cloud PC is not connected (state 2). */
    public static int getCloudImgRes(boolean isTablet, boolean isList, int cloudState) {
        return cloudState == 2 ? com.galdador.c5video.R.drawable.ic_pc_cloud
                : com.galdador.c5video.R.drawable.ic_pc_cloud_offline;
    }

    /** The icon of a running transfer: download (direction 1) or upload (2). */
    public static int getProgressResource(int percentage, boolean isList, int direction) {
        return direction == 2 ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download;
    }

    /** The broadcasts of the download (1) or upload (2) queue of an app type (0 music, 1 video, 2 photo). */
    public static IntentFilter getTransmissionIntentFilter(int direction, int appType) {
        // An app type outside 0 to 2 falls back to VIDEO.
        String media = MEDIA_NAMES[appType >= 0 && appType < MEDIA_NAMES.length ? appType : 1];
        IntentFilter filter = new IntentFilter();
        // Any direction other than 2 is treated as download.
        if (direction == 2) {
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_" + media + "_UPDATE_PROGRESS");
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_" + media + "_COMPLETE");
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_" + media + "_START");
        } else {
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_START");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_PROGRESS");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_COMPLETE");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + media + "_GET_PAUSED_BY_USER");
        }
        return filter;
    }

    /** The number of queued transfers: downloads (direction 1: running, paused, failed) or uploads (2). */
    public static int getTransmissionCount(Context context, int direction) {
        if (direction == 2) {
            // Uploads are counted from the in-process upload queue, not from the database.
            return new UploadManager(context).getQueueSize();
        }
        // The media table is chosen by the stored cloud PC id (-1 when none) and by this app's
        // type from its package name.
        Uri uri = CloudMediaManager.getMediaTableUri(context,
                getCloudPCInfoInGlobalSP(context, GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID, -1L),
                getAppType(context.getPackageName()));
        if (uri == null) {
            return 0;
        }
        // Counts rows in the running (2), paused (4) and failed (16) states of QueueItem; done
        // rows (8) are left out.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "count(*)" },
                "status IN (2, 4, 16)", null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // An empty cursor gives 0; the cursor is closed on every path.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static boolean isDownloadPausedByUser(Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_DOWNLOAD_PAUSED_BY_USER, false);
    }

    /**
     * True when cloud data must not be synced now: on a mobile network while the suite's setting
     * forbids syncing over mobile networks.
     */
    public static boolean checkNoSyncModeAndShowDialog(Activity activity, boolean contentEmpty) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only a connected mobile network counts; Wi-Fi, no network or a missing service gives
        // false.
        boolean mobile = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
        // The suite setting defaults to true, so syncing is allowed while it has never been set.
        boolean noSync = mobile && !GlobalPreferencesManager.getBoolean(activity,
                GlobalPreferencesManager.PREFERENCE_MOBILE_NETWORK_SYNCING, true);
        if (noSync) {
            // contentEmpty changes only this log text; no dialog is shown here.
            L.i(TAG, "cloud sync is off on mobile networks" + (contentEmpty ? ", content is empty" : ""));
        }
        return noSync;
    }

    /** Starts the cloud media sync unless sync is off on the current network. */
    public static void startCloudMediaDbSync(Activity activity) {
        if (checkNoSyncModeAndShowDialog(activity, false)) {
            // Result 2 is still broadcast, so listeners waiting for the sync end are released.
            sendSyncComplete(activity, 2);
            return;
        }
        startCloudMediaDbSyncDirectly(activity);
    }

    /**
     * Fills the cloud PC's media table from the cloud PC on a worker thread, then broadcasts
     * ACTION_MEDIA_SYNC_COMPLETE with result 1 (synced) or 2 (not synced). A sync already running is
     * not started again.
     */
    public static void startCloudMediaDbSyncDirectly(Context context) {
        // The application context is used because the worker thread can outlive the calling
        // activity.
        final Context appContext = context.getApplicationContext();
        if (!isSignedInAcerCloud(appContext)) {
            sendSyncComplete(appContext, 2);
            return;
        }
        // Only the caller that flips the flag from false to true starts a thread. Other callers
        // return without a broadcast and rely on the running sync's broadcast.
        if (!sSyncing.compareAndSet(false, true)) {
            L.i(TAG, "cloud media sync is running");
            return;
        }
        new Thread("CloudMediaDbSync") {
            @Override
            public void run() {
                boolean synced = false;
                try {
                    long pcId = getCloudPCInfoInGlobalSP(appContext,
                            GlobalPreferencesManager.PREFERENCE_CLOUD_PC_DEVICE_ID, -1L);
                    // Without a stored cloud PC id, the sync is skipped and reported as 2.
                    synced = pcId != -1L && CloudMediaManager.syncMediaTable(appContext, pcId);
                } catch (RuntimeException e) {
                    L.e(TAG, "cloud media sync failed: " + e);
                } finally {
                    // The flag is cleared before the broadcast, so a listener may start a new sync
                    // at once. The finally block also runs after a RuntimeException, so a failed
                    // sync never leaves the flag stuck.
                    sSyncing.set(false);
                    sendSyncComplete(appContext, synced ? 1 : 2);
                }
            }
        }.start();
    }

    private static void sendSyncComplete(Context context, int result) {
        Intent intent = new Intent(ACTION_MEDIA_SYNC_COMPLETE);
        // Limited to this app's own package, so only its receivers get the result.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, result);
        context.sendBroadcast(intent);
    }

    /** Starts the clean-up service of the action in the package when one is installed. */
    public static void startCleanUpService(Context context, String action, String packageName) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // Starting is skipped when no service in that package handles the action.
        if (context.getPackageManager().resolveService(intent, 0) != null) {
            context.startService(intent);
        }
    }

    /** Records the first start of the app once, as a report event. */
    public static void reportFirstAppStart(Context context, CcdiClient ccdiClient) {
        SharedPreferences prefs = getDefaultPrefs(context);
        // The flag is written only after the event is stored, so a failed insert or a thrown
        // exception leaves it unset and the next call tries again.
        if (prefs.getBoolean(KEY_FIRST_APP_START_REPORTED, false)) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put(ReportEventDefines.REPORT_KEY_EVENT_TYPE, ReportEventDefines.REPORT_EVENT_TYPE_FIRST_APP_START);
            event.put(ReportEventDefines.REPORT_KEY_EVENT_TIME, System.currentTimeMillis());
            event.put(ReportEventDefines.REPORT_KEY_APP_ID, context.getPackageName());
            event.put(ReportEventDefines.REPORT_KEY_PLATFORM, ReportEventDefines.REPORT_EVENT_PLATFORM);
            if (ccdiClient != null) {
                // With no client, the event is stored without a user id.
                event.put(ReportEventDefines.REPORT_KEY_USER_ID, ccdiClient.getUserId());
            }
            if (new ReportEventManager(context).insertReportEvent(event.toString()) >= 0) {
                prefs.edit().putBoolean(KEY_FIRST_APP_START_REPORTED, true).commit();
            }
        } catch (JSONException e) {
            L.e(TAG, "reportFirstAppStart: " + e.getMessage());
        } catch (AcerCloudException e) {
            L.e(TAG, "reportFirstAppStart: " + e.getMessage());
        }
    }

    /** Records that the thumbnail database was rebuilt by the 2.1 to 2.2 update and announces it. */
    public static void editUpdateVersionSharedPreferenceAndSendBroadcast(Context context) {
        // The flag is committed before the broadcast, so receivers that read it see true.
        getDefaultPrefs(context).edit().putBoolean(KEY_UPDATE_VERSION_FROM_2_1_TO_2_2, true).commit();
        Intent intent = new Intent(ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** True until the thumbnail database has been opened once since install (see triggerDbUpdate). */
    public static boolean checkNeedRegisterNewVersionReminderReceiver(Context context, SharedPreferences prefs) {
        // Context is not read; the answer depends only on the flag that triggerDbUpdate sets.
        return !prefs.getBoolean(KEY_DB_UPDATE_TRIGGERED, false);
    }

    /** Opens the thumbnail database in the background, so that a pending upgrade runs (and announces itself). */
    public static void triggerDbUpdate(Context context, SharedPreferences prefs) {
        // The flag is committed before the query, so a query that fails is not tried again on a
        // later start.
        prefs.edit().putBoolean(KEY_DB_UPDATE_TRIGGERED, true).commit();
        final Context appContext = context.getApplicationContext();
        new Thread("ThumbDbUpdate") {
            @Override
            public void run() {
                try {
                    // The query asks only for _id -1 and the cursor is closed unread; its purpose
                    // is to make the provider open its database.
                    Cursor cursor = appContext.getContentResolver().query(THUMBNAIL_URI,
                            new String[] { "_id" }, "_id = -1", null, null);
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (RuntimeException e) {
                    L.w(TAG, "triggerDbUpdate: " + e);
                }
            }
        }.start();
    }

    private static SharedPreferences getDefaultPrefs(Context context) {
        // Both the app's flags and the thumbnail database path are kept in this default
        // preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
