package com.galdador.cloudbaselib.component.downloader;

import android.content.Context;

/**
 * Reacts to the storage of the download folder going away.
 */
public class DownloadManager {
    private final Context mContext;

    public DownloadManager(Context context) {
        mContext = context;
    }

    /** The storage was removed: downloading stops and the running video goes back to the queue. */
    public void actionSdcardRemoved() {
        new PinManager(mContext).pauseAllDownload(false);
    }
}
