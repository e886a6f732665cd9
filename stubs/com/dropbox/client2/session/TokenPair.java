/*
 * Replacement for com.dropbox.client2.session.TokenPair of the Dropbox Android SDK 1.x (Core API v1,
 * whose server is gone). Written for this project from its callers; not the SDK's code.
 */
package com.dropbox.client2.session;

public abstract class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
