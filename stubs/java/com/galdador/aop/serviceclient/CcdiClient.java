/* Stand-in for the client of the cloud daemon (CcdiClient) of the host suite, which cannot be had here.
 * initSDK binds like a service connection, bound from the next main-thread turn, and then answers 0, after
 * doing the daemon's data-sync step (the com.galdador.aop.pref.SYNC_DATA_UPDATED flag). The user is the one
 * signed in (CloudAccount); the user's one cloud PC exists when the system property c5video.cloud names a
 * folder, and its files are served by the loopback proxy agent (LoopbackHttpServer). No events are ever
 * raised and no app update is offered. */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.stubs.CloudAccount;
import com.galdador.stubs.LoopbackHttpServer;
import com.galdador.stubs.VideoFiles;

import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CcdiClient {
    /** Storage cluster id of the one cloud PC. */
    public static final long CLOUD_PC_ID = 0x10c5L;
    private static final LocalPlayToManager sPlayToManager = new LocalPlayToManager();

    public interface OnSDKInitListener {
        void onResult(int result);
    }

    public interface OnEventCallbackListener {
        void onDriveContentChange(long driveId) throws RemoteException;

        void onDriveConnectionChange(long deviceId, int connectionType) throws RemoteException;

        void onDriveStatusChange(long deviceId, int changeType) throws RemoteException;

        void onDeviceConnectionChange(long deviceId, int connectionType) throws RemoteException;

        void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException;

        void onUserSessionChange(UserSession session) throws RemoteException;

        void onSyncStatusChange(int feature, int syncStatus) throws RemoteException;

        void onCloudFilesContentChange() throws RemoteException;

        void onFindSdkUpdate(int updateBit) throws RemoteException;

        void onAppUpgradeStatusChange(String titleId) throws RemoteException;
    }

    /** Where the daemon's local HTTP service is. */
    public static class LocalHttpInfo {
        public String host;
        public int port;

        public boolean isValid() {
            return host != null && port > 0;
        }
    }

    public static class HttpBaseResponse {
        public int httpResponseCode;
        public String httpResponse;

        public HttpBaseResponse(int httpResponseCode, String httpResponse) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponse = httpResponse;
        }
    }

    private final Context mContext;
    private boolean mBound = false;

    public CcdiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public CcdiClient(Context context, String titleId) {
        this(context);
    }

    public void initSDK(final OnSDKInitListener listener, boolean force)
            throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener is null");
        }
        mContext.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("com.galdador.aop.pref.SYNC_DATA_UPDATED", true).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBound = true;
                listener.onResult(0);
            }
        });
    }

    public void deInitSDK() throws AcerCloudIllegalStateException {
        mBound = false;
    }

    public boolean isBound() {
        return mBound;
    }

    private void checkBound() throws AcerCloudIllegalStateException {
        if (!mBound) {
            throw new AcerCloudIllegalStateException("sdk is not initialized");
        }
    }

    public void updateStreamPowerMode(boolean on) throws AcerCloudException {
    }

    public void updateBackgroundSyncMode(boolean on) throws AcerCloudException {
    }

    public void createEventQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        checkBound();
    }

    public void destroyEvevtQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        checkBound();
    }

    private Object[] user() {
        return CloudAccount.current(mContext);
    }

    public long getUserId() throws AcerCloudException {
        Object[] user = user();
        return user != null ? (Long) user[1] : 0;
    }

    public long getDeviceId() throws AcerCloudException {
        Object[] user = user();
        return user != null ? (Long) user[2] : 0;
    }

    public String getUserName() throws AcerCloudException {
        Object[] user = user();
        return user != null ? (String) user[0] : null;
    }

    public int getProxyAgentPort() throws AcerCloudException {
        try {
            return LoopbackHttpServer.get().getPort();
        } catch (IOException e) {
            throw new AcerCloudException("proxy agent is not running", e);
        }
    }

    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean refresh)
            throws AcerCloudException {
        List<VsDirectoryServiceTypes.UserStorage> result = new ArrayList<VsDirectoryServiceTypes.UserStorage>();
        if (userId != 0 && userId == getUserId() && VideoFiles.folder("c5video.cloud") != null) {
            result.add(new VsDirectoryServiceTypes.UserStorage(CLOUD_PC_ID, true));
        }
        return result;
    }

    public int getLocalHttpInfo(LocalHttpInfo info) throws AcerCloudException {
        info.host = "127.0.0.1";
        info.port = getProxyAgentPort();
        return 0;
    }

    /** The changelog of the newest version is the setting c5video.changelog (unset: none). */
    public void checkAppUpdate(Activity activity, boolean silent, String[] changelog) throws AcerCloudException {
        changelog[0] = System.getProperty("c5video.changelog");
    }

    public LocalPlayToManager getLocalPlayToManager() throws AcerCloudIllegalStateException {
        checkBound();
        return sPlayToManager;
    }
}
