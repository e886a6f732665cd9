/*
 * Replacement for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK 1.x (Core
 * API v1, whose server is gone). Written for this project from its callers; not the SDK's code.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
