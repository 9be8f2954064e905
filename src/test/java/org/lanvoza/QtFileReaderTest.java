/*
 * Exercises QtFileReader on a 10-byte file served by FileContentProvider and on a Uri whose file
 * was never written. setUp registers the provider, writes the file and builds both Uri strings.
 * JUnit makes a new instance per test, so each test starts with a fresh, unopened reader. The
 * tests check failure on the missing Uri, ordered reads with end detection, reopening after close,
 * absolute seeking, and size while open and after close.
 */
package org.lanvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lanvoza.stubs.FileContentProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QtFileReaderTest {
    /**
     * Each byte equals its offset, so the contents of a read show where the position was.
     */
    private static final byte[] CONTENT = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final QtFileReader reader = new QtFileReader();
    private String uri;
    private String missingUri;

    @Before
    public void setUp() throws Exception {
        FileContentProvider.register();
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), CONTENT);
        uri = FileContentProvider.uriOf(file.getPath()).toString();
        missingUri = FileContentProvider.uriOf(new File(folder.getRoot(), "missing.bin").getPath())
                .toString();
    }

    @Test
    public void existsIsTrueForAServedFileAndFalseForAMissingOne() {
        assertTrue(reader.exists(context, uri));
        assertFalse(reader.exists(context, missingUri));
        assertFalse(reader.openUri(context, missingUri));
        // After a failed open, reads return null and seeks fail.
        assertNull(reader.readBytes(4));
        assertFalse(reader.seek(0));
    }

    @Test
    public void readsTheBytesInOrderAndOpensAgainAfterClose() {
        assertTrue(reader.openUri(context, uri));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, reader.readBytes(4));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, reader.readBytes(4));
        // The short read of the last bytes is not yet the end.
        assertArrayEquals(new byte[] {8, 9}, reader.readBytes(4));
        assertFalse(reader.atEnd());
        // With 4-byte reads of 10 bytes the results are 4, 4 and 2 bytes; atEnd turns true only
        // after the next read returns null.
        assertNull(reader.readBytes(4));
        assertTrue(reader.atEnd());

        reader.close();
        // Opening again starts from offset 0 with atEnd cleared.
        assertTrue(reader.openUri(context, uri));
        assertFalse(reader.atEnd());
        assertArrayEquals(new byte[] {0, 1}, reader.readBytes(2));
    }

    @Test
    public void seekMovesTheNextReadAndSizeIsTheLengthWhileOpen() {
        assertTrue(reader.openUri(context, uri));
        assertEquals(CONTENT.length, reader.size());
        reader.readBytes(3);
        // Seek is absolute: from offset 3, seek(7) makes the next read return bytes 7 and 8.
        assertTrue(reader.seek(7));
        assertArrayEquals(new byte[] {7, 8}, reader.readBytes(2));

        reader.close();
        // Size is -1 once the reader is closed.
        assertEquals(-1, reader.size());
        assertNull(reader.readBytes(4));
    }
}
