/*
 * Reads app assets into byte arrays. For masked assets it also removes the embedded key bytes,
 * XORs the rest with them and gunzips the result. readCompressedAsset chains readAsset, unmask and
 * gunzip. Any failure there, such as a missing asset, input shorter than 80 bytes or bad gzip
 * data, gives a null return instead of an exception.
 */
package com.evvemex.vehicleinfo;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Util {
    // Every tenth byte of the first 80 is a key byte; the rest is XORed with those keys.
    private static byte[] unmask(byte[] buffer) {
        int pos = 0;
        int skip = 0;
        byte[] keys = {buffer[9], buffer[19], buffer[29], buffer[39], buffer[49], buffer[59], buffer[69], buffer[79]};
        int length = buffer.length;
        byte[] theByteArray = new byte[length - 8];
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 10 == 9 && skip < 8) {
                skip++;
            } else {
                theByteArray[pos] = (byte) (buffer[i] ^ keys[pos++ % 8]);
            }
        }
        return theByteArray;
    }
    public static byte[] readCompressedAsset(String filename, Context c) {
        byte[] gzipBuffer = null;
        try {
            // A null from readAsset makes unmask throw, and that is caught here, so the result is
            // null.
            gzipBuffer = gunzip(unmask(readAsset(filename,c)));
        } catch (Exception ignored) { }
        return gzipBuffer;
    }

    /**
     * Returns null if the asset cannot be opened or read.
     */
    public static byte[] readAsset(String filename,Context c) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            InputStream is = c.getAssets().open(filename);
            copyStream(outputBuffer, is);
            buffer = outputBuffer.toByteArray();
        } catch (Exception ignored) { }
        return buffer;
    }

    /**
     * IOExceptions, such as input not in gzip format, are rethrown unchecked, and
     * readCompressedAsset catches them.
     */
    private static byte[] gunzip(byte[] gzip) {
        byte[] buffer = new byte[1024];
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(gzip);
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            GZIPInputStream gzipReader = new GZIPInputStream(inputStream, 1024);
            int len;
            while ((len = gzipReader.read(buffer)) != -1) {
                outputBuffer.write(buffer, 0, len);
            }
            buffer = outputBuffer.toByteArray();
            gzipReader.close();
            inputStream.close();
            outputBuffer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return buffer;
    }

    /**
     * Copies in 4 KB chunks and closes both streams, so the caller must not read from is
     * afterwards.
     */
    private static ByteArrayOutputStream copyStream(ByteArrayOutputStream baos, InputStream is) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        baos.close();
        is.close();
        return baos;
    }
}
