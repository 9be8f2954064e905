package org.lanvoza;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Reads a content Uri sequentially through a stream, with seeking through the stream's channel.
 * Call openUri before readBytes, seek or size.
 */
public class QtFileReader {
    private FileInputStream fileInputStream;
    private boolean m_atEnd;
    private FileChannel fileChannel;
    private long fileLength;
    private AssetFileDescriptor afd;

    public QtFileReader(){
        m_atEnd = false;
        fileLength = -1;
    }

    public boolean exists(Context context, String filePath) {
        AssetFileDescriptor afd = null;
        boolean exists = false;

        try {
            // Parse the content URI from the string representation
            Uri contentUri = Uri.parse(filePath);

            // Attempt to open the file descriptor in read-only mode ("r")
            // ContentResolver will throw FileNotFoundException if the URI doesn't point to an existing resource
            // or if the provider denies access.
            afd = context.getContentResolver().openAssetFileDescriptor(contentUri, "r");

            // If afd is not null, the file exists and is accessible
            exists = (afd != null && afd.getFileDescriptor() != null);

            // A failure while closing here counts as not accessible
            if (afd != null) {
                // Set to null after closing so the finally block does not close it twice. A
                // failure while closing jumps to the catch and yields false.
                afd.close();
                afd = null;
            }

        } catch (Exception e) {
            // An exception occurred, meaning the file does not exist or is not accessible
            // (e.g., FileNotFoundException, SecurityException)
            e.printStackTrace(); // Log the exception for debugging
            exists = false; // Ensure exists is false on exception
        } finally {
            // Always close the AssetFileDescriptor in a finally block
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                    // Ignore exception during close
                }
            }
        }

        return exists;
    }


    /** Open the file specified by the given path and set up the input stream. */
    public boolean openUri(Context context, String filePath) {
        m_atEnd = false;
        try {
            Uri contentUri = Uri.parse(filePath);
            // Use ContentResolver to get the AssetFileDescriptor
            afd = context.getContentResolver().openAssetFileDescriptor(contentUri, "r");

            if (afd == null) {
                return false;
            }
            // afd.getLength() returns -1 when the provider does not report a length, matching
            // size().
            fileLength = afd.getLength(); // Get the file length if available

            // The channel belongs to the stream, so seek moves where the next readBytes starts.
            fileInputStream = afd.createInputStream();
            fileChannel = fileInputStream.getChannel();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Read the requested number of bytes and return as a byte array. */
    public byte[] readBytes(int maxSize) {
        // Null means not opened, end of file or a read error. Only atEnd() tells end of file apart
        // from the others.
        if (fileInputStream == null) {
            return null;
        }
        try {
            // maxSize must be non-negative; a negative value throws outside the IOException catch.
            // With zero, an empty array is returned.
            byte[] data = new byte[maxSize];
            int bytesRead = fileInputStream.read(data);
            if (bytesRead == -1) {
                m_atEnd = true;
                return null;
            } else {
                m_atEnd = false;
                // A short read does not mean end of file; m_atEnd is set only when read returns
                // -1.
                if (bytesRead < maxSize) {
                    byte[] trimmed = new byte[bytesRead];
                    System.arraycopy(data, 0, trimmed, 0, bytesRead);
                    return trimmed;
                } else {
                    return data;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Seek to a specific file position. Returns true if successful. */
    public boolean seek(long position) {
        if (fileChannel == null) {
            return false;
        }
        try {
            // m_atEnd is not cleared here; it keeps its value until the next readBytes.
            fileChannel.position(position);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true if the end of the file has been reached.
     */
    public boolean atEnd() {
        return m_atEnd;
    }

    /**
     * Returns the total size of the file, in bytes, or -1 if unknown.
     */
    public long size() {
        return fileLength;
    }

    /** Close the file input stream. */
    public void close() {
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }

            if (afd != null) {
                afd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The fields are reset even if a close fails, so the reader can be opened again.
            // openUri clears m_atEnd.
            fileInputStream = null;
            fileChannel = null;
            afd = null;
            fileLength = -1;
        }
    }
}
