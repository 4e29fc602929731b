/*
 * Builds a temporary folder of tiny MP4 files, each only an ftyp box and a moov box that carry a
 * duration and a 320x240 frame size, and points the c5video.media system property at it. It also
 * resets static state on MainActivity, VideoListFrag and DLNASearchParam and calls
 * AppMain.setUpHost, so create must run before each test builds its activity. playAll lists the
 * indexed videos by path and hands them to VideoUtils.openPlayer. It returns the player intent
 * that Robolectric recorded.
 */
package com.galdador.c5video;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galdador.c5video.comm.FragItemObj;
import com.galdador.c5video.frag.VideoListFrag;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.c5video.utility.VideoUtils;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** A folder of small MP4 files (headers only: a length and a frame size) served as the device's videos. */
public final class TestMedia {
    private TestMedia() {
    }

    /** Makes the files ("Folder/name.mp4", seconds, ...), points c5video.media at them and sets up the host. */
    public static File create(Object... nameAndSeconds) throws IOException {
        File root = Files.createTempDirectory("c5video-media").toFile();
        // Arguments come in pairs of relative path and whole seconds, so an odd count or a wrong
        // type fails with an exception before the property is set.
        for (int i = 0; i < nameAndSeconds.length; i += 2) {
            File file = new File(root, (String) nameAndSeconds[i]);
            file.getParentFile().mkdirs();
            // Seconds become milliseconds to match the timescale of 1000 in mvhd, so 5 gives a
            // duration of 5000 ticks, which is 5 seconds.
            writeMp4(file, (Integer) nameAndSeconds[i + 1] * 1000);
        }
        System.setProperty("c5video.media", root.getPath());
        // a new app process: the app's statics start over
        MainActivity.sSearchCount = 0;
        MainActivity.sHideOnlineContent = false;
        // These fields are written through reflection rather than assigned like the MainActivity
        // fields above.
        ReflectionHelpers.setStaticField(VideoListFrag.class, "mCurrentUuid", null);
        ReflectionHelpers.setStaticField(VideoListFrag.class, "mCurrentDmsName", null);
        DLNASearchParam.DEVICE_ID = null;
        AppMain.setUpHost();
        return root;
    }

    /**
     * Lays out ISO base media boxes by hand as a big-endian size followed by a four-letter type,
     * so each size must equal the bytes that follow it. Every file comes to 16 + 216 = 232 bytes.
     */
    private static void writeMp4(File file, int ms) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Size 16 covers the size, "ftyp", the major brand "isom" and the zero minor version.
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        // The moov size is its own 8-byte header, mvhd at 108 and trak at 8 + 92, giving 216 in
        // total.
        out.writeInt(8 + 108 + 8 + 92);
        out.writeBytes("moov");
        // mvhd is 8 header bytes, then version and flags, creation time, modification time,
        // timescale and duration at 4 bytes each, then 80 zero bytes: 28 + 80 = 108.
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(ms);
        out.write(new byte[80]);
        out.writeInt(100);
        out.writeBytes("trak");
        out.writeInt(92);
        out.writeBytes("tkhd");
        // tkhd is 8 header bytes, 76 zero bytes, then width and height, giving 92.
        out.write(new byte[4 + 20 + 52]);
        // Width and height are 16.16 fixed point, so 320 << 16 reads as 320.0.
        out.writeInt(320 << 16);
        out.writeInt(240 << 16);
        out.close();
    }

    /** Opens the player on all the device's videos, from the first, as the video list does; returns its intent. */
    public static Intent playAll(MainActivity main) {
        ArrayList<FragItemObj.VideoListItem> items = new ArrayList<FragItemObj.VideoListItem>();
        // Sorting by the DATA column puts the rows in file path order, and that order becomes the
        // playlist order.
        Cursor c = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA}, null, null,
                MediaStore.Video.Media.DATA);
        while (c.moveToNext()) {
            FragItemObj.VideoListItem item = new FragItemObj.VideoListItem();
            item.objectId = c.getString(0);
            item.url = c.getString(1);
            item.title = item.videoFile = new File(item.url).getName();
            // Source 1 marks each item as a file on the device.
            item.source = 1;
            items.add(item);
        }
        c.close();
        VideoUtils.openPlayer(items, main, 0, 1, 0, false);
        // getNextStartedActivity removes the intent it returns, so a second call gets the activity
        // started after it, or null.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }
}
