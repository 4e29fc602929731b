/*
 * Account authenticator whose only real operation is adding an account. addAccount signs nobody in
 * itself; it returns a Bundle whose Intent AccountManager launches, opening WelcomePageActivity.
 * That intent carries the caller's AccountAuthenticatorResponse, so the activity can report the
 * outcome, plus a flag marking the launch as an account add. confirmCredentials returns null, and
 * every other operation throws UnsupportedOperationException.
 */
package com.galdador.c5video.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdador.c5video.ui.WelcomePageActivity;

/**
 * Authenticator of the cloud account type: adding an account opens the welcome page for sign-in.
 */
public class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
    /**
     * Boolean extra, set to true on the sign-in intent, that tells the welcome page it was opened
     * to add an account.
     */
    public static final String EXTRA_MANUAL_ADD_ACCOUNT = "com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT";

    private final Context mContext;

    public AccountAuthenticatorImpl(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Intent intent = new Intent(mContext, WelcomePageActivity.class);
        intent.putExtra(EXTRA_MANUAL_ADD_ACCOUNT, true);
        // The activity needs this response to complete or cancel the pending AccountManager
        // request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // Returning KEY_INTENT instead of account details tells AccountManager that the add needs
        // user interaction.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
