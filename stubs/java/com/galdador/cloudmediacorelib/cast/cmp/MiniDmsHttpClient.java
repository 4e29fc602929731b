/* Stand-in for the client of the mini media server (MiniDmsHttpClient) through which a device's local file
 * is offered over HTTP to a play-to renderer: the file is served by LoopbackHttpServer. */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.net.Uri;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.stubs.LoopbackHttpServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MiniDmsHttpClient {
    public static class ResponseInfo {
        public int statusCode;
        public String url;
    }

    private final Map<String, String> mUrls = new HashMap<String, String>();

    public MiniDmsHttpClient(CcdiClient client) {
    }

    public synchronized void addContent(String mediaUrl, long cloudPcId, String objectId) {
        String path = mediaUrl != null && mediaUrl.startsWith("file:") ? Uri.parse(mediaUrl).getPath() : mediaUrl;
        if (path != null && new File(path).isFile()) {
            try {
                mUrls.put(mediaUrl, LoopbackHttpServer.get().share(new File(path)));
            } catch (IOException e) {
                mUrls.remove(mediaUrl);
            }
        }
    }

    public synchronized ResponseInfo getContentInfo(String mediaUrl) {
        ResponseInfo info = new ResponseInfo();
        info.url = mUrls.get(mediaUrl);
        info.statusCode = info.url != null ? 200 : 404;
        return info;
    }
}
