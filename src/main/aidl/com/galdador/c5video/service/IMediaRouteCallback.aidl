package com.galdador.c5video.service;

import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;

/** Route events of PlayToService's route manager. */
interface IMediaRouteCallback {
    void onRouteAdded(in PacrelableRouteInfo route);
    void onRouteRemoved(in PacrelableRouteInfo route);
    void onRouteChanged(in PacrelableRouteInfo route);
    void onRouteSelected(in PacrelableRouteInfo route);
    void onRouteUnselected(in PacrelableRouteInfo route);
    void onGetRouteListFromService(in List<PacrelableRouteInfo> routeInfos);
}
