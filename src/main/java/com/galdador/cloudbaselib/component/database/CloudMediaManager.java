package com.galdador.cloudbaselib.component.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The cloud PC's media tables (see CloudMediaProvider) and the URLs of its media on the proxy agent,
 * the cloud daemon's loopback HTTP server:
 * <ul>
 * <li>content: http://127.0.0.1:&lt;port&gt;/media/&lt;pcHex&gt;/content/&lt;id&gt;.&lt;ext&gt;</li>
 * <li>thumbnail: http://127.0.0.1:&lt;port&gt;/media/&lt;pcHex&gt;/thumb/&lt;id&gt;.jpg?collection=&lt;collectionId&gt;</li>
 * <li>metadata list: http://127.0.0.1:&lt;port&gt;/media/&lt;pcHex&gt;/list</li>
 * </ul>
 * pcHex is the cloud PC id as 16 hex digits; id is the Base64 (NO_WRAP) of the object id, URL-encoded.
 * The list answers a JSON array of objects whose keys are the table columns of SYNC_COLUMNS
 * (object_id is required; file_size in bytes and duration_sec are numbers).
 */
public class CloudMediaManager {
    private static final String TAG = "CloudMediaManager";
    public static final int DEFAULT_PROXY_PORT = 10000;
    public static final String[] SYNC_COLUMNS = { "object_id", "collection_id_ref", "title", "absolute_path",
            "album_name", "file_size", "file_format", "date_time_updated", "duration_sec" };
    private static final String[] TABLE_PREFIX = { "music_", "video_", "photo_" };
    private static final int MAX_SQL_ARGS = 500;

    public static Uri getMediaTableUri(Context context, long pcId) {
        return getMediaTableUri(context, pcId, 1);
    }

    /** type: 0 music, 1 video, 2 photo. Null when there is no cloud PC (id -1). */
    public static Uri getMediaTableUri(Context context, long pcId, int type) {
        if (pcId == -1L || context == null) {
            return null;
        }
        String prefix = (type >= 0 && type < TABLE_PREFIX.length) ? TABLE_PREFIX[type] : TABLE_PREFIX[1];
        return new Uri.Builder().scheme("content").authority(CloudMediaProvider.getAuthority(context))
                .appendPath(prefix + pcId).build();
    }

    private static String getMediaBaseUrl(String cloudPCIdHex, int port) {
        return "http://127.0.0.1:" + port + "/media/" + cloudPCIdHex;
    }

    public static String getThumbUrl(String cloudPCIdHex, int port, String id, String collectionId, String ext) {
        String url = getMediaBaseUrl(cloudPCIdHex, port) + "/thumb/" + Uri.encode(id) + "." + ext;
        return collectionId != null ? url + "?collection=" + Uri.encode(collectionId) : url;
    }

    public static String getContentUrl(String cloudPCIdHex, int port, String id, String ext) {
        return getMediaBaseUrl(cloudPCIdHex, port) + "/content/" + Uri.encode(id) + "." + ext;
    }

    /** Puts the given proxy agent port into a loopback URL; other URLs and ports below 1 are kept. */
    public static String replaceProxyAgentPort(String url, int port) {
        if (url == null || port <= 0) {
            return url;
        }
        return url.replaceFirst("^(https?://(?:127\\.0\\.0\\.1|localhost)):\\d+", "$1:" + port);
    }

    public static int deleteCloudDataByObjectIds(Context context, List<String> objectIds, Uri uri) {
        if (uri == null || objectIds == null || objectIds.isEmpty()) {
            return 0;
        }
        int rows = 0;
        for (int start = 0; start < objectIds.size(); start += MAX_SQL_ARGS) {
            List<String> part = objectIds.subList(start, Math.min(objectIds.size(), start + MAX_SQL_ARGS));
            StringBuilder where = new StringBuilder("object_id IN (");
            for (int i = 0; i < part.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
            }
            where.append(')');
            rows += context.getContentResolver().delete(uri, where.toString(), part.toArray(new String[part.size()]));
        }
        return rows;
    }

    /** The proxy agent's port, or DEFAULT_PROXY_PORT when the daemon does not tell it. */
    public static int getProxyAgentPort(Context context) {
        try {
            int port = new CcdiClient(context).getProxyAgentPort();
            return port > 0 ? port : DEFAULT_PROXY_PORT;
        } catch (AcerCloudException e) {
            L.w(TAG, "getProxyAgentPort error: " + e.getMessage());
            return DEFAULT_PROXY_PORT;
        }
    }

    /**
     * Replaces the metadata of the cloud PC's video table with the list the cloud PC gives, keeping the
     * pin state of the rows that remain. Returns false when the list cannot be had. Blocks: call it off
     * the main thread.
     */
    public static boolean syncMediaTable(Context context, long pcId) {
        Uri uri = getMediaTableUri(context, pcId);
        if (uri == null) {
            return false;
        }
        String url = getMediaBaseUrl(String.format("%016x", pcId), getProxyAgentPort(context)) + "/list";
        JSONArray list;
        try {
            list = new JSONArray(httpGet(url));
        } catch (IOException e) {
            L.w(TAG, "media list failed: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            L.w(TAG, "media list unreadable: " + e.getMessage());
            return false;
        }
        String table = uri.getLastPathSegment();
        SQLiteDatabase db = CloudMediaProvider.getDatabase(context, table);
        Set<String> objectIds = new HashSet<String>();
        db.beginTransaction();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                String objectId = item != null ? item.optString("object_id", null) : null;
                if (objectId == null) {
                    continue;
                }
                objectIds.add(objectId);
                ContentValues values = new ContentValues();
                for (String column : SYNC_COLUMNS) {
                    if (!item.has(column) || item.isNull(column)) {
                        continue;
                    }
                    if ("file_size".equals(column) || "duration_sec".equals(column)) {
                        values.put(column, item.optLong(column));
                    } else {
                        values.put(column, item.optString(column));
                    }
                }
                if (db.update(table, values, "object_id = ?", new String[] { objectId }) == 0) {
                    db.insert(table, null, values);
                }
            }
            ArrayList<String> gone = new ArrayList<String>();
            Cursor cursor = db.query(table, new String[] { "object_id" }, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    if (!objectIds.contains(cursor.getString(0))) {
                        gone.add(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
            for (String objectId : gone) {
                db.delete(table, "object_id = ?", new String[] { objectId });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(uri, null);
        L.i(TAG, String.format(Locale.US, "synced %d cloud videos into %s", objectIds.size(), table));
        return true;
    }

    private static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
