/* Stand-in for Google Play services' cast application metadata (com.google.android.gms.cast),
 * which is not available here. It is only the parameter type of
 * CustomMediaRouteListener.onSessionStarted; no cast session starts here. */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
