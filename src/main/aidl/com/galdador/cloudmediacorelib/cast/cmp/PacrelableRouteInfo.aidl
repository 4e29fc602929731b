package com.galdador.cloudmediacorelib.cast.cmp;

parcelable PacrelableRouteInfo;
