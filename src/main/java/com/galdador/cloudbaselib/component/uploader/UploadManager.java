package com.galdador.cloudbaselib.component.uploader;

import android.content.Context;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload queue of the media apps. The video app sends nothing to the cloud by upload, so its
 * queue stays empty; the queue is kept per process.
 */
public class UploadManager {
    private static final List<ImageDLItem> sQueue = new ArrayList<ImageDLItem>();

    private ImageDLItem mUploadingItem;

    public UploadManager(Context context) {
    }

    public int getQueueSize() {
        synchronized (sQueue) {
            return sQueue.size();
        }
    }

    /** Marks the paused uploads queued again (status 4). */
    public void resumeAllUpload() {
        synchronized (sQueue) {
            for (ImageDLItem item : sQueue) {
                if (item.status == 16) {
                    item.status = 4;
                }
            }
        }
    }

    public void cancelAllUpload() {
        synchronized (sQueue) {
            sQueue.clear();
        }
    }

    public void cancelUploadItem(ImageDLItem item) {
        synchronized (sQueue) {
            for (int i = sQueue.size() - 1; i >= 0; i--) {
                ImageDLItem queued = sQueue.get(i);
                if (queued == item || (item != null && queued.id == item.id)) {
                    sQueue.remove(i);
                }
            }
        }
    }

    public void clearUploadingItem() {
        mUploadingItem = null;
    }
}
