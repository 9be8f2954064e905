package org.lanvoza;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a file-metadata map for a content Uri: name, size, and a JPEG thumbnail (base64) for
 * image and video types.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Keys "name" and "size" are absent when the provider returns no row. "thumbBase64" and
     * "thumbMime" are always present and hold JSONObject.NULL when there is no thumbnail.
     */
    public static Map<String, Object> getFileMetaData(Context context, Uri uri) {
        Map<String, Object> result = new HashMap<>();

        // --- Get Name and Size using Cursor ---
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null);
        // A failing query or column read is not caught here and propagates to the caller; the
        // finally only closes the cursor.
        try {
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(nameIndex);
                    long size = cursor.getLong(sizeIndex);
                    result.put("name", name);
                    result.put("size", size);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // -----------------------------------------------------------------

        // --- Get Thumbnail depending on the MIME type ---
        Bitmap thumb = null; // Store the thumbnail bitmap

        // Define desired thumbnail size
        final int THUMBNAIL_WIDTH = 256;
        final int THUMBNAIL_HEIGHT = 256;

        // If the type lookup fails, mimeType stays null and the result carries the no-thumbnail
        // markers instead of throwing.
        String mimeType = null;
        try {
             mimeType = context.getContentResolver().getType(uri);
        } catch (Exception e) {
             Log.e(TAG, "Error getting MIME type for URI: " + uri.toString(), e);
        }


        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                thumb = loadScaledBitmapThumb(context, uri, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            } else if (mimeType.startsWith("video/")) {
                thumb = loadVideoThumbnail(context, uri, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            }
        }
        // --------------------------------------------------------

        // --- Convert Thumbnail Bitmap to Base64 ---
        if (thumb != null) {
            // Thumbnails are always re-encoded as JPEG at quality 80, whatever the source format,
            // so thumbMime is fixed to image/jpeg.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compress the bitmap to JPEG into the output stream
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream); // Adjust quality (0-100) as needed

            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Encode the byte array to a Base64 string
            String base64String = Base64.encodeToString(byteArray, Base64.NO_WRAP); // NO_WRAP for single line

            // Put the Base64 string and indicate the mime type as JPEG
            try {
                result.put("thumbBase64", base64String);
                result.put("thumbMime", "image/jpeg"); // Indicate the format
            } catch (Exception e) {
                Log.e(TAG, "Error putting thumbBase64 to JSON", e);
            }

            // Recycle the bitmap to release its memory
            thumb.recycle();

        } else {
             // If thumbnail generation failed entirely (thumb is null),
             // put null or an indicator in the results
             try {
                // Use JSONObject.NULL from org.json for proper null representation in JSON
                result.put("thumbBase64", JSONObject.NULL);
                // JSONObject.NULL rather than Java null, so the JSON output writes null for these
                // keys. Map callers must test against JSONObject.NULL, not null.
                result.put("thumbMime", JSONObject.NULL);
             } catch (Exception e) {
                 Log.e(TAG, "Error putting null thumbBase64 to JSON", e);
             }
        }
        // ----------------------------------------


        return result;
    }

    /**
     * Helper method to load a scaled bitmap thumbnail for images.
     */
    private static Bitmap loadScaledBitmapThumb(Context context, Uri uri, int reqWidth, int reqHeight) {
        // Returns a bitmap of exactly reqWidth by reqHeight, or null on any failure.
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            inputStream = context.getContentResolver().openInputStream(uri);
             if (inputStream == null) {
                 Log.e(TAG, "Cannot open input stream for URI: " + uri.toString());
                 return null;
             }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode reads the stream without producing pixels, so the stream cannot
            // be reused and is reopened below. If the bounds cannot be read, outWidth and
            // outHeight are -1 and inSampleSize stays 1.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close(); // Close the stream after the first decode

            // Calculate inSampleSize: the largest power of 2 that keeps both
            // halved dimensions at least as large as the requested ones
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Example: a 4000x3000 image with 256x256 requested gives halves 2000x1500. The
                // loop doubles to 2, 4 and 8, then stops because 1500/8 = 187 < 256. Decoding at 8
                // yields 500x375.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            inputStream = context.getContentResolver().openInputStream(uri); // Reopen stream

            if (inputStream == null) {
                 Log.e(TAG, "Cannot open input stream again for URI: " + uri.toString());
                 return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                Log.e(TAG, "Bitmap decoding failed for URI: " + uri.toString());
                 return null;
            }

            // Scale to the exact requested dimensions if needed
             if (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight) {
                 // Width and height are set independently, so the source aspect ratio is not kept.
                 Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                 bitmap.recycle();
                 bitmap = scaledBitmap;
             }


        } catch (Exception e) {
            Log.e(TAG, "Error loading scaled bitmap thumbnail", e);
            if (bitmap != null) {
                bitmap.recycle(); // Clean up if an error occurred after decode started
            }
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // Ignore closing exception
            }
        }
        return bitmap;
    }

    /**
     * Helper method to load a thumbnail for videos using MediaMetadataRetriever.
     */
    private static Bitmap loadVideoThumbnail(Context context, Uri uri, int reqWidth, int reqHeight) {
        // Returns a reqWidth by reqHeight frame from near the start of the video, or null on
        // failure.
        MediaMetadataRetriever mediaMetadataRetriever = null;
        Bitmap bitmap = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // Set the data source using the Uri
            mediaMetadataRetriever.setDataSource(context, uri);

            // Get the frame closest to the start of the video (time is in microseconds)
            bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);

             if (bitmap == null) {
                 Log.w(TAG, "Failed to get frame at time 0 for video: " + uri.toString());
                 // Try a different time
                 bitmap = mediaMetadataRetriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST); // Try at 1 second
                  if (bitmap == null) {
                     Log.e(TAG, "Failed to get frame even after fallback for video: " + uri.toString());
                     return null;
                 }
             }

             // Scale the thumbnail to the desired size
             if (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight) {
                 Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                 bitmap.recycle();
                 bitmap = scaledBitmap;
             }


        } catch (Exception e) {
            Log.e(TAG, "Error loading video thumbnail for URI: " + uri.toString(), e);
             if (bitmap != null) {
                bitmap.recycle(); // Clean up if an error occurred
            }
            return null;
        } finally {
            try {
                if (mediaMetadataRetriever != null) {
                    // The finally releases the retriever on every path, including the early null
                    // return.
                    mediaMetadataRetriever.release(); // Release the retriever
                }
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaMetadataRetriever", e);
            }
        }
        return bitmap;
    }

    /**
     * Similar to getFileMetaData, but returns a JSON string instead of a Map.
     *
     * @param context Android context
     * @param uri     Uri of the file
     * @return A JSON string with file metadata
     */
    public static String getFileMetaDataJson(Context context, Uri uri) {
        // Reuse the Map-based implementation
        Map<String, Object> metadata = getFileMetaData(context, uri);
        // Convert the Map to a JSONObject and return as a string
        JSONObject jsonMetaData = new JSONObject(metadata);
        return jsonMetaData.toString();
    }
}
