package com.galdador.cloudbaselib.utility;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.io.File;

/**
 * A row of the download/upload queue. status: 2 running, 4 paused, 8 done, 16 failed.
 */
public class QueueItem extends ImageDLItem {
    public String title;
    public String albumName;
    /** In milliseconds. */
    public long duration;
    public long fileSize;
    /** Bytes transferred so far. */
    public long downloadSize;
    public String thumbHash;
    public int source;

    /** Takes the transferred size from the local copy written so far (0 when there is none). */
    public void parseDownloadSize() {
        downloadSize = 0L;
        if (localCopyPath != null && localCopyPath.length() > 0) {
            File f = new File(localCopyPath);
            if (f.isFile()) {
                downloadSize = f.length();
            }
        }
    }
}
