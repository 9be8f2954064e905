/*
 * Registers the file provider, turns the path from the example.file property into its content Uri,
 * then runs QtFileReader through exists, openUri, size, chunked reads to the end, a rewind and a
 * 16-byte read, closes it, and prints the FileUtils metadata JSON for the same Uri.
 */
package org.lanvoza;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvoza.stubs.FileContentProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Qt app's part for one file: run as {@code mvn -q test -Dtest=Example -Dexample.file=PATH}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        String path = System.getProperty("example.file");
        if (path == null) {
            throw new IllegalArgumentException("Give the file as -Dexample.file=PATH");
        }
        Context context = RuntimeEnvironment.getApplication();
        // This must run before the reader uses the Uri, or the content resolver has no provider
        // for its authority.
        FileContentProvider.register();
        Uri uri = FileContentProvider.uriOf(path);
        System.out.println("uri: " + uri);

        QtFileReader reader = new QtFileReader();
        System.out.println("exists: " + reader.exists(context, uri.toString()));
        System.out.println("openUri: " + reader.openUri(context, uri.toString()));
        System.out.println("size: " + reader.size());
        long read = 0;
        while (!reader.atEnd()) {
            byte[] bytes = reader.readBytes(64 * 1024);
            // readBytes also returns null once the data is used up, so the break ends the loop
            // whether or not atEnd has turned true yet.
            if (bytes == null) {
                break;
            }
            read += bytes.length;
        }
        System.out.println("bytes read: " + read + ", atEnd: " + reader.atEnd());
        // The read loop left the position at the end, so the first 16 bytes can only be read after
        // rewinding.
        System.out.println("seek(0): " + reader.seek(0));
        System.out.println("first bytes: " + Arrays.toString(reader.readBytes(16)));
        reader.close();

        System.out.println("metadata: " + FileUtils.getFileMetaDataJson(context, uri));
    }
}
