package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The device's camera folders. A MediaStore bucket id is the hash of the lower-cased folder path.
 */
public class Product {
    private static final String CAMERA_DIR = "DCIM/Camera";

    public static String getDefaultCameraAlbumName() {
        return "Camera";
    }

    /** Bucket id of the camera folder on the primary storage. */
    public static int getDefaultCameraAlbumId() {
        return bucketId(Environment.getExternalStorageDirectory());
    }

    /**
     * Bucket ids of the camera folders on the other storage volumes, quoted and comma separated
     * for an SQL IN list ("''" when there is none).
     */
    public static String getDefaultExtCameraAlbumIds(Context context) {
        StringBuilder ids = new StringBuilder();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/");
            File root = new File(end > 0 ? path.substring(0, end) : path);
            ids.append(ids.length() > 0 ? ", '" : "'").append(bucketId(root)).append('\'');
        }
        return ids.length() > 0 ? ids.toString() : "''";
    }

    private static int bucketId(File root) {
        return new File(root, CAMERA_DIR).getAbsolutePath().toLowerCase().hashCode();
    }
}
