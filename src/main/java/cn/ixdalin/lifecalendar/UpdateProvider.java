/*
 * Maps a content URI with exactly one path segment to a regular file of that name in the app's
 * files/updates directory, and hands out read-only descriptors to it, always typed as an Android
 * package archive. file() checks and resolves the name, and openFile() refuses any mode but "r".
 * Insert, delete and update throw, and query returns no cursor.
 */
package cn.ixdalin.lifecalendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves downloaded updates read-only to the installer: content://<package>.updates/<name> is
 * files/updates/<name>, as UpdateActivity.install builds it.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Nothing to prepare here, because each request looks up the files directory through
     * getContext().
     */
    @Override public boolean onCreate() { return true; }

    /** Only a single name directly inside files/updates is served, and only for reading. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name.startsWith(".")) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(getContext().getFilesDir(), "updates"), name);
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return APK; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
