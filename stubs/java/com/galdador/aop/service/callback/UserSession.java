/* Stand-in for the cloud daemon's user-session event (reason 3: the device was unlinked from the web). */
package com.galdador.aop.service.callback;

public class UserSession {
    private final int mReason;

    public UserSession(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
