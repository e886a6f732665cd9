/*
 * Replacement for com.dropbox.client2.exception.DropboxUnlinkedException of the Dropbox Android SDK
 * 1.x (Core API v1, whose server is gone). Written for this project; not the SDK's code. Thrown by the
 * replacement DropboxAPI when its session holds no access token.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("Session is not linked");
    }
}
