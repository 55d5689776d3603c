/*
 * Small file helpers: a recursive delete that empties a folder before removing it, and UTF-8
 * string write and read whose streams try-with-resources closes.
 */
package it.taldalor.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtilities {
    public static void deleteFileOrFolder(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFileOrFolder(child);
        }
        file.delete();
    }

    public static void writeStringAsFile(String content, String path) throws IOException {
        // FileOutputStream replaces any existing file at path.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
