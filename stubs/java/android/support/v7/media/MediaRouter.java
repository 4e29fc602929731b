/* Stand-in for the support library's media router (android.support.v7.media.MediaRouter of
 * mediarouter-v7), which is not in the support artifacts used here. Only RouteInfo is kept, as a
 * plain record: PlayToRouteManager finds the routes (local, DLNA renderers, cloud PC, second
 * displays), builds them and keeps their selected/connecting state; nothing is discovered here. */
package android.support.v7.media;

public final class MediaRouter {

    private MediaRouter() {
    }

    public static class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final int mRouteType;
        private final int mVolumeMax;
        private boolean mSelected;

        /**
         * @param routeType -2/-1 local (-1 the default route), 0 cast, 1 second display,
         *            2 DLNA renderer, 3 cloud PC
         */
        public RouteInfo(String id, String name, String description, int routeType, int volumeMax) {
            mId = id;
            mName = name;
            mDescription = description;
            mRouteType = routeType;
            mVolumeMax = volumeMax;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public boolean isDefault() {
            return mRouteType == -1;
        }

        public int getVolumeMax() {
            return mVolumeMax;
        }

        public int getRouteType() {
            return mRouteType;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + mId + ", name=" + mName + ", description="
                    + mDescription + ", type=" + mRouteType + ", selected=" + mSelected + " }";
        }
    }
}
