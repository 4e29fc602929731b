package com.galdador.c5video.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that gives the account framework the binder of one authenticator, created on first bind
 * and reused for every later bind.
 */
public class AuthenticatorService extends Service {

    // Instance field that stores the authenticator object
    private AccountAuthenticatorImpl mAuthenticator = null;

    /**
     * Constructor for the account authenticator service
     */
    public AuthenticatorService() {

        // Call the superclass constructor
        super();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {

        // The intent that starts the service must contain the action AccountManager.ACTION_AUTHENTICATOR_INTENT
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            // Gets the authenticator object and returns its IBinder object
            ret = getAuthenticator().getIBinder();
        // Any other action yields null, so binding is refused.
        return ret;
    }

    // Generates an authenticator object
    private AccountAuthenticatorImpl getAuthenticator() {
        // If the authenticator object does not exist, creates a new account authenticator object
        if (mAuthenticator == null)
            mAuthenticator = new AccountAuthenticatorImpl(this);
        // Returns authenticator
        return mAuthenticator;
    }
}
