/*
 * Replacement for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK 1.x (Core API v1, whose
 * server is gone). Written for this project from its callers; not the SDK's code. Only the members the
 * app calls are here.
 *
 * The "server" is a local folder:
 *   <store>/files/<path>        the current file or folder tree (what metadata() lists, getFile() reads)
 *   <store>/revs/<path>/<rev>   every uploaded version of a file, kept so an older one can be restored
 * Each upload (and each restore) adds a revision. A rev is the revision number in hex followed by 8 hex
 * digits (always 0 here), because the callers strip the last 8 characters and read the rest as the
 * version number. Dates use the RESTUtility format.
 *
 * Where the store lies: the system property "dropbox.stub.dir" when set, else
 * <java.io.tmpdir>/dropbox-stub. The callers hand no Context to DropboxAPI or to the session's
 * constructor; the only Context they pass is the one to startAuthentication(), which is skipped on every
 * launch after the first (the stored tokens link the session at once), so a folder derived from it
 * would change from one launch to the next. On Android the framework sets java.io.tmpdir to the app's
 * own cache folder, so the default store is private to the app (the system may clear it when storage
 * runs low; the app then finds no server copy and uploads again). Under Robolectric or a plain JVM it
 * is the host's temp folder; tests set "dropbox.stub.dir" to a folder of their own.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {
    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public long bytes;
        /** Readable size, e.g. "2.5 KB". */
        public String size;
        public String modified;
        public String clientMtime;
        /** Null for folders. */
        public String rev;
        /** Filled for a folder when metadata() is asked to list it, else null. */
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxFileInfo {
        private final Entry mMetadata;

        DropboxFileInfo(Entry metadata) {
            mMetadata = metadata;
        }

        public Entry getMetadata() {
            return mMetadata;
        }
    }

    public interface UploadRequest {
        Entry upload() throws DropboxException;
    }

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            if (rev != null)
                return revision(path, rev);
            File f = existing(current(path), path);
            Entry e = entry(path, f, f.isDirectory() ? null : latestRev(path));
            if (e.isDir && list) {
                String[] names = f.list();
                if (names.length > fileLimit)
                    throw error(406, "Too many entries", path);
                Arrays.sort(names);
                e.contents = new ArrayList<Entry>();
                for (String name : names) {
                    String child = (path.endsWith("/") ? path : path + "/") + name;
                    File c = new File(f, name);
                    e.contents.add(entry(child, c, c.isDirectory() ? null : latestRev(child)));
                }
            }
            return e;
        }
    }

    public List<Entry> revisions(String path, int revLimit) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            List<String> revs = revs(path);
            if (revs.isEmpty())
                throw error(404, "File not found", path);
            List<Entry> list = new ArrayList<Entry>();
            for (int i = 0; i < revs.size() && i < revLimit; i++)
                list.add(revision(path, revs.get(i)));
            return list;
        }
    }

    /** Writes the file (rev null: the current version) to os, which stays open. */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            Entry e = rev == null ? metadata(path, 0, null, false, null) : revision(path, rev);
            if (e.isDir)
                throw error(404, "Path is a folder", path);
            try {
                copy(rev == null ? current(path) : new File(revDir(path), rev), os);
            } catch (IOException ex) {
                throw new DropboxException(ex);
            }
            return new DropboxFileInfo(e);
        }
    }

    /** The upload reads length bytes from is when upload() is called, and replaces the file. */
    public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length,
            ProgressListener listener) throws DropboxException {
        checkLinked();
        return new UploadRequest() {
            public Entry upload() throws DropboxException {
                return put(path, is, length);
            }
        };
    }

    /** Makes the revision rev the current one again, as a new revision. */
    public Entry restore(String path, String rev) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            File f = existing(new File(revDir(path), rev), path);
            try {
                InputStream in = new FileInputStream(f);
                try {
                    return put(path, in, f.length());
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                throw new DropboxException(ex);
            }
        }
    }

    public Entry createFolder(String path) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            File d = current(path);
            if (d.exists())
                throw error(403, "Already exists", path);
            if (!d.mkdirs())
                throw new DropboxException("Can't create folder " + d);
            return entry(path, d, null);
        }
    }

    private Entry put(String path, InputStream in, long length) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            File cur = current(path);
            if (cur.isDirectory())
                throw error(403, "Path is a folder", path);
            String rev = String.format(Locale.US, "%x%08x", revs(path).size() + 1, 0);
            File revFile = new File(revDir(path), rev);
            try {
                revDir(path).mkdirs();
                OutputStream out = new FileOutputStream(revFile);
                try {
                    copy(in, out, length);
                } finally {
                    out.close();
                }
                cur.getParentFile().mkdirs();
                out = new FileOutputStream(cur);
                try {
                    copy(revFile, out);
                } finally {
                    out.close();
                }
                cur.setLastModified(revFile.lastModified());
            } catch (IOException ex) {
                revFile.delete();
                throw new DropboxException(ex);
            }
            return entry(path, revFile, rev);
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (!mSession.isLinked())
            throw new DropboxUnlinkedException();
    }

    private static File store() {
        return new File(System.getProperty("dropbox.stub.dir", System.getProperty("java.io.tmpdir") + "/dropbox-stub"));
    }

    private static File current(String path) {
        File files = new File(store(), "files");
        files.mkdirs();
        return new File(files, path);
    }

    private static File revDir(String path) {
        return new File(new File(store(), "revs"), path);
    }

    /** Revs of the file, newest first; none for a folder or a file never uploaded. */
    private static List<String> revs(String path) {
        List<String> revs = new ArrayList<String>();
        File[] files = revDir(path).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile())
                revs.add(files[i].getName());
        Collections.sort(revs, (a, b) -> Long.compare(revNumber(b), revNumber(a)));
        return revs;
    }

    private static long revNumber(String rev) {
        return Long.parseLong(rev.substring(0, rev.length() - 8), 16);
    }

    private static String latestRev(String path) {
        List<String> revs = revs(path);
        return revs.isEmpty() ? null : revs.get(0);
    }

    private static Entry revision(String path, String rev) throws DropboxServerException {
        return entry(path, existing(new File(revDir(path), rev), path), rev);
    }

    private static File existing(File f, String path) throws DropboxServerException {
        if (!f.exists())
            throw error(404, "File not found", path);
        return f;
    }

    private static DropboxServerException error(int code, String reason, String path) {
        return new DropboxServerException(code, reason, path, store().getAbsolutePath());
    }

    private static Entry entry(String path, File f, String rev) {
        Entry e = new Entry();
        e.path = path;
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        e.size = readableSize(e.bytes);
        e.modified = RESTUtility.dateFormat().format(new Date(f.lastModified()));
        e.clientMtime = e.modified;
        e.rev = rev;
        return e;
    }

    private static String readableSize(long bytes) {
        if (bytes < 1024)
            return bytes + " bytes";
        String[] units = {"KB", "MB", "GB"};
        double v = bytes;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[i]);
    }

    private static void copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while (max > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, max))) != -1) {
            out.write(buf, 0, n);
            max -= n;
        }
        out.flush();
    }

    private static void copy(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            copy(in, out, Long.MAX_VALUE);
        } finally {
            in.close();
        }
    }
}
