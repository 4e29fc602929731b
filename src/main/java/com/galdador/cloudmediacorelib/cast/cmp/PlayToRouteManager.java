/*
 * Builds and keeps one list of play-to routes, fed by the DLNA service binding, account settings
 * read through Sys, and the system DisplayManager. onCreate must run first: it creates the default
 * route, registers the display listener, binds the service and fills the cloud-PC and display
 * routes, while renderer routes arrive once the service connects. Each refresh gathers the routes
 * of one type and hands them to updateRoutes, which diffs them by id against the list and reports
 * every removal and addition. Selection is the single reference mSelectedRoute, moved only by
 * selectRoute.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.media.MediaRouter;
import android.view.Display;

import com.galdador.cloudmediacorelib.R;
import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the play-to routes of PlayToService: the local default route (always there, selected at
 * first), the DLNA renderers that the DLNA service has found, the cloud PC of the signed-in
 * account and the presentation displays. Changes go to the CustomMediaRouteListener; every
 * method is meant to run on the handler's thread.
 */
public class PlayToRouteManager {
    private static final String TAG = "PlayToRouteManager";
    public static final String ACTION_PAUSE_PLAYBACK = "com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK";
    public static final String EXTRA_APP_TYPE = "com.galdador.cloudmediacore.EXTRA_APP_TYPE";
    /**
     * Id of the local route. That route is created with type -1, and no refresh removes routes of
     * that type, so it stays in the list.
     */
    private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Ids are unique here because updateRoutes adds only routes whose id is not yet listed. After
     * onCreate the default route sits at index 0.
     */
    private final List<MediaRouter.RouteInfo> mRoutes = new ArrayList<MediaRouter.RouteInfo>();
    private MediaRouter.RouteInfo mDefaultRoute;
    /**
     * Null until onCreate; afterwards it is never null, since selectRoute ignores a null route.
     */
    private MediaRouter.RouteInfo mSelectedRoute;
    private CustomMediaRouteListener mListener;
    private IDlnaService mDlnaService;
    private DlnaServiceWrapper.ServiceToken mToken;
    private DisplayManager mDisplayManager;

    /**
     * On connect, the renderer list is read at once. On disconnect, mDlnaService is cleared first,
     * so refreshDmr finds nothing and removes every renderer route, falling back to the default
     * route if a renderer was selected.
     */
    private final ServiceConnection mDlnaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDlnaService = IDlnaService.Stub.asInterface(service);
            refreshDmr();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDlnaService = null;
            refreshDmr();
        }
    };

    /**
     * Registered with mHandler, so these callbacks run on its thread. A changed display keeps its
     * route, since only additions and removals trigger a refresh.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            refreshDisplays();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            refreshDisplays();
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    public PlayToRouteManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setAppMediaRouteListener(CustomMediaRouteListener listener) {
        mListener = listener;
    }

    public void onCreate() {
        // The arguments are the id, the name, no description, type -1 and volume 0. The route is
        // added straight to mRoutes, so the listener gets no event for it.
        mDefaultRoute = new MediaRouter.RouteInfo(DEFAULT_ROUTE_ID, mContext.getString(R.string.playto_this_device), null, -1, 0);
        mDefaultRoute.setSelected(true);
        mSelectedRoute = mDefaultRoute;
        mRoutes.add(mDefaultRoute);
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager != null) {
            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
        }
        mToken = DlnaServiceWrapper.bindToService(mContext, mDlnaConnection);
        refreshCloudPC();
        refreshDisplays();
    }

    /**
     * Routes and selection are left as they are; only the display listener and the service binding
     * are released.
     */
    public void onDestroy() {
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        if (mToken != null) {
            DlnaServiceWrapper.unbindFromService(mToken);
            mToken = null;
        }
        mDlnaService = null;
    }

    /** Mode -1: no client listens; 1: a picker is open, search actively; others: refresh. */
    public void changeCallbackMode(int mode) {
        L.i(TAG, "callback mode: " + mode);
        // A negative mode returns before any refresh.
        if (mode < 0) {
            return;
        }
        // A search is started only for mode 1 with a bound service. A failed call is logged and
        // the refreshes below still run.
        if (mode == 1 && mDlnaService != null) {
            try {
                mDlnaService.searchDevices(true);
            } catch (RemoteException e) {
                L.e(TAG, "searchDevices: " + e);
            }
        }
        refreshCloudPC();
        refreshDisplays();
        refreshDmr();
    }

    /** Reads the renderers found by the DLNA service; the route description is the renderer uuid. */
    public void refreshDmr() {
        List<MediaRouter.RouteInfo> found = new ArrayList<MediaRouter.RouteInfo>();
        if (mDlnaService != null) {
            try {
                // Each entry becomes one type-2 route: key "abc" with value "TV" gives id
                // "dmr:abc", name "TV" and description "abc". Keys and values go through
                // String.valueOf, so a null becomes the text "null".
                Map<?, ?> renderers = mDlnaService.getDeviceList(2);
                if (renderers != null) {
                    for (Map.Entry<?, ?> e : renderers.entrySet()) {
                        String uuid = String.valueOf(e.getKey());
                        found.add(new MediaRouter.RouteInfo("dmr:" + uuid, String.valueOf(e.getValue()),
                                uuid, 2, 0));
                    }
                }
            } catch (RemoteException e) {
                // The exception can only come from getDeviceList, before any route is added. So
                // found stays empty, and every renderer route is removed.
                L.e(TAG, "getDeviceList: " + e);
            }
        }
        updateRoutes(2, found);
    }

    private void refreshCloudPC() {
        List<MediaRouter.RouteInfo> found = new ArrayList<MediaRouter.RouteInfo>();
        // A value of -1 means no cloud PC, either because the user is not signed in or because no
        // id is stored. An id of 42 gives the single route "cloudpc:42" with type 3 and volume
        // 100.
        long pcId = Sys.isSignedInAcerCloud(mContext)
                ? Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L) : -1L;
        if (pcId != -1L) {
            found.add(new MediaRouter.RouteInfo("cloudpc:" + pcId, mContext.getString(R.string.playto_cloud_pc),
                    String.valueOf(pcId), 3, 100));
        }
        updateRoutes(3, found);
    }

    private void refreshDisplays() {
        List<MediaRouter.RouteInfo> found = new ArrayList<MediaRouter.RouteInfo>();
        if (mDisplayManager != null) {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            for (Display d : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                found.add(new MediaRouter.RouteInfo("display:" + d.getDisplayId(), d.getName(),
                        String.valueOf(d.getDisplayId()), 1, maxVolume));
            }
        }
        updateRoutes(1, found);
    }

    /** Makes the routes of one type those found: gone ones are removed, new ones added. */
    private void updateRoutes(int type, List<MediaRouter.RouteInfo> found) {
        // Iterates a copy because entries are removed from mRoutes inside the loop; removing while
        // iterating the list itself would throw ConcurrentModificationException.
        for (MediaRouter.RouteInfo route : new ArrayList<MediaRouter.RouteInfo>(mRoutes)) {
            if (route.getRouteType() == type && findRoute(found, route.getId()) == null) {
                // Switching to the default route before the removal means the listener hears
                // unselect and select while the old route is still listed. It also ensures
                // mSelectedRoute never points at a removed route.
                if (route == mSelectedRoute) {
                    selectDefaultRoute();
                }
                mRoutes.remove(route);
                if (mListener != null) {
                    mListener.onRouteRemoved(route);
                }
            }
        }
        for (MediaRouter.RouteInfo route : found) {
            // A route whose id is already listed keeps its old object, so a renamed renderer keeps
            // its old name and no event is sent for it.
            if (findRoute(mRoutes, route.getId()) == null) {
                mRoutes.add(route);
                if (mListener != null) {
                    mListener.onRouteAdded(route);
                }
            }
        }
    }

    private static MediaRouter.RouteInfo findRoute(List<MediaRouter.RouteInfo> routes, String id) {
        for (MediaRouter.RouteInfo route : routes) {
            if (route.getId().equals(id)) {
                return route;
            }
        }
        return null;
    }

    /** The selection changes before the listener hears of the unselect, then of the select. */
    private void selectRoute(MediaRouter.RouteInfo route) {
        // An unknown id (which arrives as a null route) or the route already selected changes
        // nothing and sends no event.
        if (route == null || route == mSelectedRoute) {
            return;
        }
        MediaRouter.RouteInfo old = mSelectedRoute;
        mSelectedRoute = route;
        old.setSelected(false);
        route.setSelected(true);
        if (mListener != null) {
            mListener.onRouteUnselected(old);
            mListener.onRouteSelected(route);
        }
    }

    public void setRouteById(String routeId) {
        selectRoute(findRoute(mRoutes, routeId));
    }

    public void selectDefaultRoute() {
        selectRoute(mDefaultRoute);
    }

    public MediaRouter.RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public String getSelectedRouteId() {
        return mSelectedRoute == null ? null : mSelectedRoute.getId();
    }

    /**
     * The default route also has type -1, so -1 cannot tell the local route apart from no
     * selection.
     */
    public int getSelectRouteType() {
        return mSelectedRoute == null ? -1 : mSelectedRoute.getRouteType();
    }

    public MediaRouter.RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    /** True when the default route is the selected one. */
    public boolean isDefaultValid() {
        return mSelectedRoute == mDefaultRoute;
    }

    /**
     * Each entry is a copy made now, so later selection or list changes need a fresh call.
     */
    public List<PacrelableRouteInfo> getPacrelableRoutes() {
        List<PacrelableRouteInfo> list = new ArrayList<PacrelableRouteInfo>();
        for (MediaRouter.RouteInfo route : mRoutes) {
            list.add(new PacrelableRouteInfo(route));
        }
        return list;
    }

    /** Asks the other players (local player, other apps' second displays) to pause. */
    public static void sendPausePlaybackBroadcast(Context context) {
        Intent intent = new Intent(ACTION_PAUSE_PLAYBACK);
        intent.putExtra(EXTRA_APP_TYPE, Sys.getAppType(context.getPackageName()));
        context.sendBroadcast(intent);
    }
}
