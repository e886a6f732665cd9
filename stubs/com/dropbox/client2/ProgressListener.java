/*
 * Replacement for com.dropbox.client2.ProgressListener of the Dropbox Android SDK 1.x (Core API v1,
 * whose server is gone). Written for this project from its callers; not the SDK's code. The callers
 * always pass null, so only the type is needed.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
}
