/*
 * Stand-in for the device's document provider, which hands the Qt app its content Uris: it is not
 * on these machines. This small ContentProvider serves real files under Robolectric; a Uri's path is
 * the file's path.
 */
package org.lanvoza.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

public class FileContentProvider extends ContentProvider {
    public static final String AUTHORITY = "org.lanvoza.stubs.files";

    /** Registers the provider with Robolectric's content resolver. */
    public static void register() {
        Robolectric.setupContentProvider(FileContentProvider.class, AUTHORITY);
    }

    /** The content Uri under which this provider serves the file at path. */
    public static Uri uriOf(String path) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(new File(path).getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor =
                new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File file = fileOf(uri);
        if (file.isFile()) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(fileOf(uri).getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
