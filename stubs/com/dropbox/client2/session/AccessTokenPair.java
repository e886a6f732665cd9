/*
 * Replacement for com.dropbox.client2.session.AccessTokenPair of the Dropbox Android SDK 1.x (Core API
 * v1, whose server is gone). Written for this project from its callers; not the SDK's code.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
