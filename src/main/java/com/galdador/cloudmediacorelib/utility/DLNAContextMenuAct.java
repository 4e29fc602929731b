/*
 * Copies media files into a device folder on a background thread. It then, on the main thread,
 * either has the media scanner index them (save) or offers them through a share chooser (share).
 * Every public entry point turns titles into file names with fileNames and goes through start.
 * start picks the folder, checks free space and starts one thread per call. mJob is a counter
 * shared by those threads: start and cancel both change it, and a thread whose number no longer
 * matches stops copying, deletes its partial file and delivers nothing. A new start therefore also
 * abandons the job already running.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Context-menu actions on remote media: "save from" copies the files into the download folder,
 * "share to" and the cloud send fetch the files that are not on the device into a temporary
 * folder and offer them all through ACTION_SEND / ACTION_SEND_MULTIPLE. Copies run on a
 * background thread; cancel stops the one running.
 */
public class DLNAContextMenuAct {
    private static final String TAG = "DLNAContextMenuAct";
    /**
     * Indexed by mediaType: 0 audio, 1 video, 2 image. A value outside 0..2 falls back to video.
     */
    private static final String[] MIME_TYPES = { "audio/*", "video/*", "image/*" };

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Job counter; volatile so copy threads see a change made by cancel or by a new start on
     * another thread.
     */
    private volatile int mJob;

    public DLNAContextMenuAct(Context context) {
        mContext = context;
    }

    public boolean startDLNASaveFrom(String[] urls, String[] titles, String[] formats, long size, int mediaType) {
        return start(urls, fileNames(titles, formats), null, size, mediaType, false);
    }

    public boolean startDLNAShareTo(String[] urls, String[] titles, String[] formats, long size, int mediaType) {
        return start(urls, fileNames(titles, formats), null, size, mediaType, true);
    }

    public boolean startDLNASaveFrom(long[] ids, int table, DBManager dbManager) {
        // A null DBManager or a null lookup result returns false and starts nothing.
        DlnaVideo[] videos = dbManager != null ? dbManager.getVideo(ids, table) : null;
        return videos != null && startFromVideos(videos, false);
    }

    public boolean startDLNAShareTo(long[] ids, int table, DBManager dbManager) {
        DlnaVideo[] videos = dbManager != null ? dbManager.getVideo(ids, table) : null;
        return videos != null && startFromVideos(videos, true);
    }

    /** Sends cloud videos: offline ones from their local copy, the others fetched first. */
    public void startCloudSend(String[] urls, String[] titles, boolean[] isOffline, long fileSize, int mediaType) {
        // isOffline[i] true means urls[i] is a local path sent as is. Without formats, each name
        // is the title unchanged, and the boolean result of start is dropped.
        start(urls, fileNames(titles, null), isOffline, fileSize, mediaType, true);
    }

    public void cancel() {
        // A running copy thread sees the changed number at its next buffer and stops.
        mJob++;
    }

    @Override
    public void finalize() {
        cancel();
    }

    private boolean startFromVideos(DlnaVideo[] videos, boolean share) {
        String[] urls = new String[videos.length];
        String[] titles = new String[videos.length];
        String[] formats = new String[videos.length];
        // Total of all file sizes, compared against the free space of the target folder.
        long size = 0;
        for (int i = 0; i < videos.length; i++) {
            urls[i] = videos[i].getUrl();
            titles[i] = videos[i].getTitle();
            formats[i] = videos[i].getFormat();
            size += videos[i].getFileSize();
        }
        // Database videos are always sent with media type 1, the video MIME type.
        return start(urls, fileNames(titles, formats), null, size, 1, share);
    }

    private boolean start(final String[] urls, final String[] names, final boolean[] local, long size,
            final int mediaType, final boolean share) {
        if (urls == null || urls.length == 0) {
            return false;
        }
        // Share uses "temp" inside the external cache dir, or inside the internal cache when that
        // is null. Save writes to the public Downloads folder.
        final File dir = share ? new File(mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir()
                : mContext.getCacheDir(), "temp")
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // size is the caller's total for the whole batch; a size of 0 always passes this check.
        if (size > dir.getUsableSpace()) {
            L.w(TAG, "not enough space for " + size + " bytes in " + dir);
            return false;
        }
        // Taking a new number here makes any earlier thread stop at its next check.
        final int job = ++mJob;
        Thread t = new Thread(TAG) {
            @Override
            public void run() {
                final ArrayList<File> files = new ArrayList<File>();
                // The loop also ends early when the job is cancelled.
                for (int i = 0; i < urls.length && job == mJob; i++) {
                    // Local entries are not copied; their path becomes the file directly.
                    if (local != null && local[i]) {
                        files.add(new File(urls[i]));
                        continue;
                    }
                    File f = copy(urls[i], dir, names[i], job);
                    // A failed copy is skipped and the remaining files are still delivered.
                    if (f != null) {
                        files.add(f);
                    }
                }
                // A cancelled job, or one where nothing was copied, ends silently with no chooser
                // and no scan.
                if (job != mJob || files.isEmpty()) {
                    return;
                }
                // Both startActivity and scanFile run on the main looper through mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (share) {
                            send(files, MIME_TYPES[mediaType >= 0 && mediaType < 3 ? mediaType : 1]);
                        } else {
                            String[] paths = new String[files.size()];
                            for (int i = 0; i < paths.length; i++) {
                                paths[i] = files.get(i).getPath();
                            }
                            // Scanning makes the saved files appear in media apps.
                            MediaScannerConnection.scanFile(mContext, paths, null, null);
                        }
                    }
                });
            }
        };
        // As a daemon, the thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        return true;
    }

    private void send(ArrayList<File> files, String mimeType) {
        Intent intent;
        // One file goes as a single EXTRA_STREAM with ACTION_SEND; more go as a Uri list with
        // ACTION_SEND_MULTIPLE.
        if (files.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0)));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File f : files) {
                uris.add(Uri.fromFile(f));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // Grants the receiving app read access to the stream URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, mContext.getString(R.string.menu_text_share));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(chooser);
    }

    /** Copies url into dir as name (made unique); null when it fails or the job is cancelled. */
    private File copy(String url, File dir, String name, int job) {
        File dst = new File(dir, name);
        // e.g. if "clip.mp4" exists, this tries "(1) clip.mp4", then "(2) clip.mp4", until a free
        // name is found.
        for (int n = 1; dst.exists(); n++) {
            dst = new File(dir, "(" + n + ") " + name);
        }
        try {
            // A leading "/" is read as a file path, "content:" through the ContentResolver, and
            // anything else as a java.net.URL stream.
            InputStream in = url.startsWith("/") ? new FileInputStream(url)
                    : url.startsWith("content:") ? mContext.getContentResolver().openInputStream(Uri.parse(url))
                    : new URL(url).openStream();
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[16384];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        // Checked once per 16 KB buffer, so a cancel takes effect after at most
                        // one more read.
                        if (job != mJob) {
                            throw new IOException("cancelled");
                        }
                        out.write(buf, 0, len);
                    }
                } finally {
                    // The nested finally blocks close both streams even when a read or write
                    // throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            return dst;
        } catch (IOException | RuntimeException e) {
            L.w(TAG, "copy " + url + " failed: " + e);
            // Removes the partial file, so a failed or cancelled copy leaves nothing behind.
            dst.delete();
            return null;
        }
    }

    /** title.ext, the extension taken from the format (an extension or a mime type). */
    private static String[] fileNames(String[] titles, String[] formats) {
        String[] names = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // '/' is replaced so a title cannot form a subfolder path; a null title becomes
            // "video".
            String title = titles[i] != null ? titles[i].replace('/', '_') : "video";
            String ext = formats != null && i < formats.length ? formats[i] : null;
            // A MIME type keeps only its subtype, e.g. "video/mp4" gives "mp4".
            if (ext != null && ext.indexOf('/') >= 0) {
                ext = ext.substring(ext.indexOf('/') + 1);
            }
            // e.g. title "Trip.MP4" with format "video/mp4" already ends with ".mp4" ignoring case
            // and is kept; title "Trip" becomes "Trip.mp4".
            boolean hasExt = ext == null || ext.length() == 0 || title.toLowerCase().endsWith("." + ext.toLowerCase());
            names[i] = hasExt ? title : title + "." + ext;
        }
        return names;
    }
}
