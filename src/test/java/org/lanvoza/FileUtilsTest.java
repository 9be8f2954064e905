/*
 * Checks FileUtils.getFileMetaData and getFileMetaDataJson against real files in a temporary
 * folder, served as content Uris by FileContentProvider, which is registered before each test.
 * Pictures are written as PNGs, and video frames are fed to Robolectric's
 * ShadowMediaMetadataRetriever for a Uri. Each thumbnail is read back through thumbnail, which
 * requires a 256x256 JPEG in Base64, and pixel colours are compared with a per-channel tolerance.
 * The cases are a small image, a large two-coloured one, videos with and without frames, a text
 * file and a Uri whose file does not exist.
 */
package org.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lanvoza.stubs.FileContentProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FileContentProvider.register();
    }

    /** Writes a PNG picture whose left half is left and right half is right. */
    private File picture(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // The rectangle covers x from width/2 to width: for 1024 wide, columns 0 to 511 keep left
        // and columns 512 to 1023 take right.
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, paint);
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap solid(int color) {
        // This is a 64x48 frame. Only the centre pixel of the resulting thumbnail is checked, so
        // its aspect ratio does not affect the tests.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Decodes the thumbnail of the metadata, checking that it is a 256x256 JPEG. */
    private static Bitmap thumbnail(Map<String, Object> metadata) {
        assertEquals("image/jpeg", metadata.get("thumbMime"));
        byte[] jpeg = Base64.decode((String) metadata.get("thumbBase64"), Base64.DEFAULT);
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(256, thumb.getWidth());
        assertEquals(256, thumb.getHeight());
        return thumb;
    }

    /**
     * JPEG compression shifts colours, so red, green and blue may each differ by up to 40; alpha
     * is not compared.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    @Test
    public void imageGivesNameSizeAndThumbnail() throws Exception {
        File file = picture("photo.png", 40, 30, Color.GREEN, Color.GREEN);
        Map<String, Object> metadata =
                FileUtils.getFileMetaData(context, FileContentProvider.uriOf(file.getPath()));
        assertEquals("photo.png", metadata.get("name"));
        assertEquals(file.length(), metadata.get("size"));
        // (128, 128) is the centre of the 256x256 thumbnail.
        assertColor(Color.GREEN, thumbnail(metadata).getPixel(128, 128));
    }

    @Test
    public void largeImageIsSampledAndKeepsBothHalves() throws Exception {
        File file = picture("large.png", 1024, 768, Color.RED, Color.BLUE);
        Bitmap thumb = thumbnail(
                FileUtils.getFileMetaData(context, FileContentProvider.uriOf(file.getPath())));
        // x=32 and x=224 lie 96 pixels either side of the middle column 128, so red must survive
        // on the left and blue on the right after the 1024x768 picture is shrunk.
        assertColor(Color.RED, thumb.getPixel(32, 128));
        assertColor(Color.BLUE, thumb.getPixel(224, 128));
    }

    @Test
    public void videoThumbnailIsTheFrameAtZero() throws Exception {
        Uri uri = FileContentProvider.uriOf(folder.newFile("clip.mp4").getPath());
        // Frame times are in microseconds, so 1000000 is one second. With frames at both times, a
        // red result shows that the frame at 0 is the one taken.
        ShadowMediaMetadataRetriever.addFrame(context, uri, 0, solid(Color.RED));
        ShadowMediaMetadataRetriever.addFrame(context, uri, 1000000, solid(Color.BLUE));
        assertColor(Color.RED, thumbnail(FileUtils.getFileMetaData(context, uri)).getPixel(128, 128));
    }

    @Test
    public void videoFallsBackToTheFrameAtOneSecondAndElseHasNoThumbnail() throws Exception {
        Uri late = FileContentProvider.uriOf(folder.newFile("late.mp4").getPath());
        // Only the one-second frame exists here, so a blue thumbnail shows the fallback.
        ShadowMediaMetadataRetriever.addFrame(context, late, 1000000, solid(Color.BLUE));
        assertColor(Color.BLUE, thumbnail(FileUtils.getFileMetaData(context, late)).getPixel(128, 128));

        Uri blank = FileContentProvider.uriOf(folder.newFile("blank.mp4").getPath());
        // No frame was added for this Uri, so there is no thumbnail, but the name still comes from
        // the provider's row.
        Map<String, Object> metadata = FileUtils.getFileMetaData(context, blank);
        assertEquals("blank.mp4", metadata.get("name"));
        // The missing thumbnail is stored as JSONObject.NULL rather than left out, so the JSON
        // form keeps both keys.
        assertEquals(JSONObject.NULL, metadata.get("thumbBase64"));
        assertEquals(JSONObject.NULL, metadata.get("thumbMime"));
    }

    @Test
    public void jsonOfATextFileHasNullThumbnailMarkers() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        JSONObject json = new JSONObject(
                FileUtils.getFileMetaDataJson(context, FileContentProvider.uriOf(file.getPath())));
        assertEquals("notes.txt", json.getString("name"));
        // "hello" is 5 bytes in UTF-8, which is the size the provider reports.
        assertEquals(5, json.getLong("size"));
        // isNull is also true for an absent key, so has is checked as well to prove the key is
        // written as null.
        assertTrue(json.has("thumbBase64") && json.isNull("thumbBase64"));
        assertTrue(json.has("thumbMime") && json.isNull("thumbMime"));
    }

    @Test
    public void jsonForAUriWithNoRowHasNoNameOrSize() throws Exception {
        // The file is never created, so the provider's query returns a cursor with no rows.
        Uri missing = FileContentProvider.uriOf(new File(folder.getRoot(), "gone.jpg").getPath());
        JSONObject json = new JSONObject(FileUtils.getFileMetaDataJson(context, missing));
        assertFalse(json.has("name"));
        assertFalse(json.has("size"));
        // Only isNull is used here, and it passes for either a null or an absent key.
        assertTrue(json.isNull("thumbBase64"));
        assertTrue(json.isNull("thumbMime"));
    }
}
