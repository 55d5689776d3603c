/*
 * Each key becomes the 40-digit hex SHA-1 of its UTF-8 bytes, so any key, however long or odd,
 * maps to one fixed-length file name. Write and read swallow I/O errors: a failed write is dropped
 * silently, and a read that throws gives null, which the caller treats as a miss.
 */
package it.taldalor.downloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import it.taldalor.utility.FileUtilities;

/**
 * The replies kept by DownloadJSONCached, one file per key under cacheDir/json/.
 */
public class CacheDownloader {
    private static File folder(Context context) {
        return new File(context.getCacheDir(), "json");
    }

    public static void clearCache(Context context) {
        FileUtilities.deleteFileOrFolder(folder(context));
    }

    static void write(Context context, String key, String body) {
        File folder = folder(context);
        // clearCache removes the whole folder, so it is recreated before each write.
        folder.mkdirs();
        try {
            FileUtilities.writeStringAsFile(body, new File(folder, fileName(key)).getPath());
        } catch (IOException ignored) {
        }
    }

    static String read(Context context, String key) {
        try {
            return FileUtilities.readFromFile(new File(folder(context), fileName(key)));
        } catch (IOException e) {
            return null;
        }
    }

    private static String fileName(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero digits and %040x pads them back, so a hash starting
            // with byte 0x0a gives a name starting with "0a" rather than "a".
            return String.format("%040x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
