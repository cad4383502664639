/*
 * Static helpers for deleting a directory tree, copying one file through NIO channels and reading
 * a whole stream into memory.
 */
package com.dalrovia.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static boolean deleteRecursively(File dir) {
        // Returns false without deleting anything when given null or a path that is not a
        // directory.
        return dir != null && dir.isDirectory() && deleteTree(dir);
    }

    private static boolean deleteTree(File dir) {
        // Deletion keeps going after a failure; result only records whether every delete
        // succeeded.
        boolean result = false;
        if (dir != null) {
            result = true;
            File[] children = dir.listFiles();
            // An unreadable listing counts as failure, yet deleting the directory itself is still
            // tried.
            if (children == null) {
                children = new File[0];
                result = false;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    result &= deleteTree(child);
                } else if (child.isFile()) {
                    result &= child.delete();
                } else {
                    // Entries that are neither file nor directory are left in place and mark the
                    // result false.
                    result = false;
                }
            }
            result &= dir.delete();
        }
        return result;
    }

    public static void copyFile(File source, File target) throws IOException {
        copyFile(source, target, true);
    }

    public static void copyFile(File source, File target, boolean keepModificationDate) throws IOException {
        FileInputStream in;
        FileOutputStream out;

        if (!target.exists()) {
            target.createNewFile();
        }
        in = null;
        out = null;

        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            // FileOutputStream truncates the target first, so the whole source replaces it from
            // position 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);

            try {
                outChannel.close();
            } finally {
                inChannel.close();
            }
        } finally {
            // Nested finally blocks make sure the output stream is closed even when closing the
            // input throws.
            if (in != null) {
                try {
                    in.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            } else {
                if (out != null) {
                    out.close();
                }
            }
        }

        if (keepModificationDate) {
            target.setLastModified(source.lastModified());
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        // copy closes the given stream when it finishes.
        StreamUtils.copy(in, baos);
        return baos.toByteArray();
    }
}
