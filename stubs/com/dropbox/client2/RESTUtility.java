/*
 * Replacement for com.dropbox.client2.RESTUtility of the Dropbox Android SDK 1.x (Core API v1,
 * whose server is gone). Written for this project from its callers; not the SDK's code. Only the
 * date parsing the callers use is kept; DropboxAPI writes its dates in the same format.
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {
    /** Date format of the Entry "modified" and "clientMtime" fields, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Returns null when the text is not such a date (the callers pass "" when there is none). */
    public static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
