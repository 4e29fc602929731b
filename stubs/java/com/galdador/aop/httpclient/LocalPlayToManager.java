/* Stand-in for the cloud PC's media player, reached through the cloud daemon (LocalPlayToManager). It
 * answers the "--command ..." lines of the LocalPlayMedia tool with its JSON replies ({"ErrorCode":0,...}),
 * playing the cloud folder's file of the loaded object id on a clock: the position advances while playing,
 * and each item keeps its position. Positions and durations are in seconds. */
package com.galdador.aop.httpclient;

import android.os.SystemClock;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.stubs.LoopbackHttpServer;
import com.galdador.stubs.VideoFiles;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalPlayToManager {
    private final Map<String, Long> mPositions = new HashMap<String, Long>();
    private String mObjectId;
    private long mDuration;
    private long mPosition;
    private long mPlayingSince = -1;
    private int mVolume = 50;

    public synchronized CcdiClient.HttpBaseResponse execute(long pcId, String appKey, String minVersion,
            String command, String executable) throws AcerCloudException {
        if (pcId != CcdiClient.CLOUD_PC_ID || VideoFiles.folder("c5video.cloud") == null) {
            return new CcdiClient.HttpBaseResponse(404, null);
        }
        try {
            return run(command);
        } catch (NumberFormatException e) {
            return reply(1, null, 0);
        }
    }

    private CcdiClient.HttpBaseResponse run(String command) {
        String[] args = command.trim().split("\\s+");
        String name = arg(args, "--command");
        if (name == null) {
            return reply(1, null, 0);
        }
        if (name.equals("load")) {
            int at = command.indexOf("--objectId ");
            String objectId = at < 0 ? null : command.substring(at + "--objectId ".length()).trim();
            File file = LoopbackHttpServer.cloudFile(objectId);
            if (file == null || !file.isFile()) {
                return reply(2, null, 0);
            }
            pause();
            if (mObjectId != null) {
                mPositions.put(mObjectId, mPosition);
            }
            mObjectId = objectId;
            mDuration = VideoFiles.probe(file)[0];
            Long kept = mPositions.get(mObjectId);
            mPosition = kept != null && kept < mDuration ? kept : 0;
            return reply(0, null, 0);
        }
        if (name.equals("setStreamVolume")) {
            mVolume = Integer.parseInt(arg(args, "--volume"));
            return reply(0, "Volume", mVolume);
        }
        if (mObjectId == null) {
            return reply(3, null, 0);
        }
        if (name.equals("play")) {
            if (mPlayingSince < 0) {
                mPlayingSince = SystemClock.elapsedRealtime();
            }
        } else if (name.equals("pause")) {
            pause();
        } else if (name.equals("stop")) {
            pause();
            mPosition = 0;
        } else if (name.equals("seek")) {
            boolean playing = mPlayingSince >= 0;
            mPosition = Math.max(0, Math.min(mDuration, Long.parseLong(arg(args, "--position")) * 1000));
            mPlayingSince = playing ? SystemClock.elapsedRealtime() : -1;
        } else if (name.equals("getStreamDuration")) {
            return reply(0, "Duration", mDuration / 1000);
        } else if (name.equals("getStreamPosition")) {
            return reply(0, "Position", position() / 1000);
        } else if (name.equals("getStreamVolume")) {
            return reply(0, "Volume", mVolume);
        } else {
            return reply(1, null, 0);
        }
        return reply(0, null, 0);
    }

    private long position() {
        if (mPlayingSince < 0) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + SystemClock.elapsedRealtime() - mPlayingSince);
    }

    private void pause() {
        mPosition = position();
        mPlayingSince = -1;
    }

    private static String arg(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static CcdiClient.HttpBaseResponse reply(int errorCode, String key, long value) {
        String body = "{\"ErrorCode\":" + errorCode + (key != null ? ",\"" + key + "\":" + value : "") + "}";
        return new CcdiClient.HttpBaseResponse(200, body);
    }
}
