package com.esri.client.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Some useful file utilities.
 */
public final class IOUtil {

    private static final int DEFAULT_READ_BUFFER_LENGTH = 8192;

    /**
     * Writes the specified data bytes to the specified file path.
     * 
     * @param data
     *            The data bytes to write
     * @param filePath
     *            The path of the file to write the data to
     * @throws IOException
     */
    public static void writeToFile(byte[] data, String filePath) throws IOException {
        // An existing file is overwritten. Close errors are swallowed so they cannot replace an
        // exception thrown by write.
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            out.write(data);
        } finally {
            try {
                out.close();
            } catch (Exception ignore) {
            }
            out = null;
        }
    }

    /**
     * Reads the file bytes.
     * 
     * @param file
     *            The file to read
     * @return The bytes of the file
     * @throws IOException
     */
    public static byte[] readFromFile(File file) throws IOException {
        // This stays null if opening fails, so the finally block checks before closing.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return readFromStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Reads bytes from a stream.
     */
    public static byte[] readFromStream(InputStream in) throws IOException {
        // The caller's stream is not closed here. readFromFile closes its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] bytes = new byte[DEFAULT_READ_BUFFER_LENGTH];
            BufferedInputStream bin = new BufferedInputStream(in, DEFAULT_READ_BUFFER_LENGTH);
            BufferedOutputStream bout = new BufferedOutputStream(out, DEFAULT_READ_BUFFER_LENGTH);
            int bytesRead = 0;
            while ((bytesRead = bin.read(bytes, 0, DEFAULT_READ_BUFFER_LENGTH)) != -1) {
                bout.write(bytes, 0, bytesRead);
            }
            // Without this flush, bytes still held in bout's buffer would be missing from
            // toByteArray.
            bout.flush();
            return out.toByteArray();
        } finally {
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

}
