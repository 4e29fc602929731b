/* Stand-in for the suite's DLNA library binding helper (DlnaServiceWrapper): binds the DLNA service of the
 * stand-ins (DlnaService) explicitly. */
package com.galdador.cloudmediacorelib.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class DlnaServiceWrapper {
    public static class ServiceToken {
        final Context mContext;
        final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    private DlnaServiceWrapper() {
    }

    /** Null when the service cannot be bound. */
    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        if (context.bindService(new Intent(context, DlnaService.class), connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(context, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.mContext.unbindService(token.mConnection);
        }
    }
}
