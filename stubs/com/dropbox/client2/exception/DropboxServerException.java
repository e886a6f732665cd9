/*
 * Replacement for com.dropbox.client2.exception.DropboxServerException of the Dropbox Android SDK 1.x
 * (Core API v1, whose server is gone). Written for this project from its callers; not the SDK's code.
 * The replacement DropboxAPI throws it with HTTP-like codes: 404 no such file or revision, 403 folder
 * already there, 406 too many entries to list.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public final int error;
    public final String reason;
    /** The store path the request was about. */
    public final String location;
    /** The local folder that stands in for the server. */
    public final String server;

    public DropboxServerException(int error, String reason, String location, String server) {
        super(error + " " + reason + ": " + location);
        this.error = error;
        this.reason = reason;
        this.location = location;
        this.server = server;
    }
}
