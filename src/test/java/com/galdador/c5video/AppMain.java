/*
 * Runnable launcher that executes its own Robolectric test through JUnitCore. setUpHost registers
 * the MediaStore provider and gives ShadowMediaPlayer each video's duration. run then starts
 * either MainActivity or VideoPlayer on a VIEW intent, lets the main looper run for one second and
 * prints a text dump. screen and print walk the view tree depth first, listing views that have an
 * app resource id or text, the VideoView's source and state, any showing dialog and the latest
 * toast.
 */
package com.galdador.c5video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdador.c5video.player.VideoPlayer;
import com.galdador.c5video.ui.MainActivity;
import com.galdador.cloudmediacorelib.service.DlnaService;
import com.galdador.stubs.MediaStoreProvider;
import com.galdador.stubs.VideoFiles;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Starts the app the way Android does, with Robolectric as the host: registers the MediaStore stand-in over
 * -Dc5video.media, gives the media player the length of each video, starts MainActivity (or, given
 * -Dc5video.open=FILE, VideoPlayer with a VIEW intent as another app would) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    /**
     * Robolectric only sets up Android inside its test runner, so main runs this class through
     * JUnitCore instead of calling run directly.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppMain.class);
        if (!result.wasSuccessful()) {
            // Only the first failure's stack trace is printed.
            System.out.println(result.getFailures().get(0).getTrace());
        }
        // Exits with 0 on success and 1 otherwise, so a calling script can test the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: the MediaStore provider and the media player's knowledge of each file (a home server's by URL). */
    public static void setUpHost() {
        // External storage is marked mounted before any code reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String property : new String[] {"c5video.media", "c5video.open", "c5video.dlna"}) {
            // The result is null when the property is unset, and that source is skipped.
            File folder = VideoFiles.folder(property);
            if (folder != null) {
                // A property may name one file or a folder; a folder contributes all its videos.
                for (File f : folder.isFile() ? java.util.Collections.singletonList(folder) : VideoFiles.allVideos(folder)) {
                    // The first probe value becomes the duration and the preparation delay is 0,
                    // so prepare completes without waiting.
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) VideoFiles.probe(f)[0], 0);
                    if (property.equals("c5video.dlna")) {
                        // A home server's files are looked up by the URL DlnaService serves them
                        // under, not by their path.
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DlnaService.url(folder, f)), info);
                    } else {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), info);
                        // Local files are registered under both the absolute path and the file
                        // URI, so either form the player is given finds the info.
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(f).toString()), info);
                    }
                }
            }
        }
    }

    @Test
    public void run() {
        setUpHost();
        String open = System.getProperty("c5video.open");
        Activity activity;
        if (open != null) {
            // The same intent another app would send: a file URI plus a video MIME type.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open)), "video/*");
            activity = Robolectric.buildActivity(VideoPlayer.class, view).setup().get();
            // the device's media framework has the file ready: the player is told so
            VideoView video = activity.findViewById(R.id.surface_view);
            ShadowVideoView shadow = Shadow.extract(video);
            // VideoView has its own shadow, so its duration is set here as well. onPrepared is
            // then fired by hand with a null player.
            shadow.setDuration((int) VideoFiles.probe(new File(open))[0]);
            shadow.getOnPreparedListener().onPrepared(null);
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Runs the main-looper tasks due within one second of fake time, so posted UI updates land
        // before the dump.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println(screen(activity));
    }

    /** The visible views with their texts, the action bar title, the open dialog and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // The title line appears only for an AppCompat activity whose support action bar exists
        // and has a title.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            out.append("Action bar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        }
        // The activity's views start at depth 0; a dialog's views start at depth 1, under their
        // Dialog: line.
        print(activity.getWindow().getDecorView(), 0, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            print(dialog.getWindow().getDecorView(), 1, out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own resource package (top byte 0x7f) get a name; framework and
        // generated ids give an empty id.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A view with neither id nor text prints no line, but its children are still walked one
        // level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName());
            if (!id.isEmpty()) {
                out.append(" #").append(id);
            }
            if (!text.isEmpty()) {
                out.append(" \"").append(text).append('"');
            }
            out.append('\n');
        }
        if (view instanceof VideoView) {
            ShadowVideoView video = Shadow.extract(view);
            String[] states = {"not started", "stopped", "started", "suspended", "paused", "resumed"};
            out.append("Video: ").append(video.getVideoURIString() != null ? video.getVideoURIString() : video.getVideoPath())
                    .append(", ").append(states[video.getCurrentVideoState() + 1]).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
