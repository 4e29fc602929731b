/* Stand-in for the cloud directory service's protocol types (igware vplex protobuf): only UserStorage, one
 * storage (cloud PC) of the signed-in user. */
package igware.vplex.pb;

public final class VsDirectoryServiceTypes {
    private VsDirectoryServiceTypes() {
    }

    public static final class UserStorage {
        private final long mStorageClusterId;
        private final boolean mMediaServerEnabled;

        public UserStorage(long storageClusterId, boolean mediaServerEnabled) {
            mStorageClusterId = storageClusterId;
            mMediaServerEnabled = mediaServerEnabled;
        }

        public long getStorageClusterId() {
            return mStorageClusterId;
        }

        public boolean getFeatureMediaServerEnabled() {
            return mMediaServerEnabled;
        }
    }
}
