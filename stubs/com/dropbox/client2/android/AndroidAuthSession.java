/*
 * Replacement for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK 1.x (Core
 * API v1, whose server is gone). Written for this project from its callers; not the SDK's code.
 *
 * A plain stand-in for the sign-in: there is no web login. startAuthentication() records that a login
 * was asked for (kept static, like the SDK keeps the login result outside the session, because the
 * callers may finish the login on another session object), authenticationSuccessful() then reports
 * true, and finishAuthentication() hands out a fresh access token pair, which the callers store and
 * pass back to the constructor on later launches. The session is linked while it holds a token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
    private static boolean sAuthStarted = false;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
        this(appKeyPair, type, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        sAuthStarted = true;
    }

    public boolean authenticationSuccessful() {
        return sAuthStarted;
    }

    /** Returns the user id; throws IllegalStateException when no login was started, as the SDK does. */
    public String finishAuthentication() {
        if (!sAuthStarted)
            throw new IllegalStateException("No authentication was started");
        sAuthStarted = false;
        mAccessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        return mAccessTokenPair.key;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    public void unlink() {
        mAccessTokenPair = null;
    }
}
