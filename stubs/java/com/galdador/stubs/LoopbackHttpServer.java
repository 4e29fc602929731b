/* Stand-in for the HTTP side of the hosts that serve files (not a part of the app): one small HTTP/1.0 server
 * on 127.0.0.1, a thread per request (at most 8 at a time), that plays
 * - the cloud daemon's proxy agent: /media/<pcHex>/list (the cloud PC's video metadata as CloudMediaManager
 *   reads it), /media/<pcHex>/content/<id>.<ext> and /media/<pcHex>/thumb/<id>.jpg (id = Base64 of the object
 *   id, i.e. of the path relative to the folder named by c5video.cloud; a thumbnail is the image file of the
 *   same base name beside the video, else the video itself);
 * - the mini media server: /minidms/<n>.<ext>, the local files shared through MiniDmsHttpClient;
 * - the home media server: /dms/<path>, the files of the folder named by c5video.dlna. */
package com.galdador.stubs;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Serves files over HTTP on a loopback port chosen by the system. get() creates the single
 * instance on its first call; that instance binds the socket and starts a daemon thread running
 * the accept loop. Each accepted connection gets its own daemon worker while one of eight
 * semaphore permits is free. With no permit free, the connection is closed without a reply; a
 * worker releases its permit and closes its socket when it is done. A worker reads the request
 * line, skips the headers and answers only GET or HEAD: the cloud list path builds its JSON from
 * the cloud folder on every request, other paths go through resolve, and a path that maps to no
 * existing file gets 404. share() and resolve() synchronize on the instance, so a shared file's
 * list index, which is the number in its URL, stays fixed and is reused for the same file.
 */
public final class LoopbackHttpServer implements Runnable {
    private static final String TAG = "LoopbackHttpServer";
    private static final String[] IMAGE_TYPES = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png" };
    private static LoopbackHttpServer sInstance;

    private final ServerSocket mServer;
    private final Semaphore mSlots = new Semaphore(8);
    private final List<File> mShared = new ArrayList<File>();

    private LoopbackHttpServer() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized LoopbackHttpServer get() throws IOException {
        if (sInstance == null) {
            sInstance = new LoopbackHttpServer();
        }
        return sInstance;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public String urlOf(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Serves a local file through the mini media server; returns its URL. */
    public synchronized String share(File file) {
        int index = mShared.indexOf(file);
        if (index < 0) {
            mShared.add(file);
            index = mShared.size() - 1;
        }
        return urlOf("/minidms/" + index + "." + VideoFiles.extension(file.getName()));
    }

    /** The file this server serves at the URL (any host, this port), or null. */
    public File fileOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getPort() == getPort() && uri.getEncodedPath() != null ? resolve(uri.getEncodedPath()) : null;
    }

    /** The cloud folder's file of an object id (its path relative to the folder), or null. */
    public static File cloudFile(String objectId) {
        return VideoFiles.resolve(VideoFiles.folder("c5video.cloud"), objectId);
    }

    /** The image file of the same base name beside the video, or null. */
    public static File imageBeside(File video) {
        for (int i = 0; i < IMAGE_TYPES.length; i += 2) {
            File image = new File(video.getParentFile(), VideoFiles.baseName(video.getName()) + "." + IMAGE_TYPES[i]);
            if (image.isFile()) {
                return image;
            }
        }
        return null;
    }

    private synchronized File resolve(String encodedPath) {
        String[] seg = encodedPath.split("/", 5);
        if (seg.length == 3 && seg[1].equals("minidms")) {
            try {
                int index = Integer.parseInt(VideoFiles.baseName(seg[2]));
                return index < mShared.size() ? mShared.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (seg.length >= 3 && seg[1].equals("dms")) {
            return VideoFiles.resolve(VideoFiles.folder("c5video.dlna"), Uri.decode(encodedPath.substring(5)));
        }
        if (seg.length == 5 && seg[1].equals("media") && seg[2].equals(cloudPcHex())) {
            File file;
            try {
                String id = Uri.decode(VideoFiles.baseName(seg[4]));
                file = cloudFile(new String(Base64.decode(id, Base64.DEFAULT), "UTF-8"));
            } catch (IllegalArgumentException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
            if (file != null && seg[3].equals("thumb")) {
                File image = imageBeside(file);
                return image != null ? image : file;
            }
            return seg[3].equals("content") ? file : null;
        }
        return null;
    }

    private static String cloudPcHex() {
        return String.format("%016x", CcdiClient.CLOUD_PC_ID);
    }

    /** The cloud PC's video list in CloudMediaManager's JSON form. */
    private static byte[] cloudList() throws IOException {
        File root = VideoFiles.folder("c5video.cloud");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        JSONArray list = new JSONArray();
        try {
            for (File f : VideoFiles.allVideos(root)) {
                String dir = VideoFiles.relativePath(root, f.getParentFile());
                JSONObject item = new JSONObject();
                item.put("object_id", VideoFiles.relativePath(root, f));
                item.put("collection_id_ref", "/" + dir);
                item.put("title", VideoFiles.baseName(f.getName()));
                item.put("absolute_path", f.getAbsolutePath());
                item.put("album_name", f.getParentFile().getName());
                item.put("file_size", f.length());
                item.put("file_format", VideoFiles.extension(f.getName()));
                item.put("date_time_updated", format.format(new Date(f.lastModified())));
                item.put("duration_sec", VideoFiles.probe(f)[0] / 1000);
                list.put(item);
            }
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        return list.toString().getBytes("UTF-8");
    }

    private static String typeOf(String name) {
        String type = VideoFiles.mimeType(name);
        String ext = VideoFiles.extension(name);
        for (int i = 0; type == null && i < IMAGE_TYPES.length; i += 2) {
            type = IMAGE_TYPES[i].equals(ext) ? IMAGE_TYPES[i + 1] : null;
        }
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public void run() {
        while (true) {
            final Socket socket;
            try {
                socket = mServer.accept();
            } catch (IOException e) {
                Log.e(TAG, "accept failed: " + e);
                return;
            }
            if (!mSlots.tryAcquire()) {
                close(socket);
                continue;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        Log.w(TAG, "request failed: " + e);
                    } finally {
                        mSlots.release();
                        close(socket);
                    }
                }
            }, TAG + "-request");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String request = in.readLine();
        String line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // headers are not used
        }
        OutputStream out = socket.getOutputStream();
        String[] parts = request == null ? new String[0] : request.split(" ");
        if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
            out.write("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        path = query < 0 ? path : path.substring(0, query);
        InputStream data;
        long length;
        String type;
        if (path.equals("/media/" + cloudPcHex() + "/list")) {
            byte[] list = cloudList();
            data = new ByteArrayInputStream(list);
            length = list.length;
            type = "application/json";
        } else {
            File file = resolve(path);
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            data = new FileInputStream(file);
            length = file.length();
            type = typeOf(file.getName());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            if (parts[0].equals("GET")) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = data.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.flush();
        } finally {
            data.close();
        }
    }
}
