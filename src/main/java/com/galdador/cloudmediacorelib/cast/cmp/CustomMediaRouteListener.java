/*
 * Defines the callbacks through which route changes are reported. Seven of them carry the affected
 * route, and onSessionStarted carries the metadata of a cast session instead.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Route events of PlayToRouteManager, delivered on the manager's handler thread.
 */
public interface CustomMediaRouteListener {
    void onRouteAdded(MediaRouter.RouteInfo routeInfo);

    void onRouteRemoved(MediaRouter.RouteInfo routeInfo);

    void onRouteChanged(MediaRouter.RouteInfo routeInfo);

    void onRouteSelected(MediaRouter.RouteInfo routeInfo);

    void onRouteUnselected(MediaRouter.RouteInfo routeInfo);

    void onRouteVolumeChanged(MediaRouter.RouteInfo routeInfo);

    void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo routeInfo);

    /**
     * Receives application metadata rather than a route.
     */
    void onSessionStarted(ApplicationMetadata applicationMetadata);
}
