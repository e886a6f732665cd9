/*
 * Replacement for com.dropbox.client2.session.Session of the Dropbox Android SDK 1.x (Core API v1,
 * whose server is gone). Written for this project from its callers; not the SDK's code.
 */
package com.dropbox.client2.session;

public interface Session {
    /** Which part of the store the app may use; the replacement store is the app's own folder. */
    enum AccessType { APP_FOLDER }

    boolean isLinked();
}
