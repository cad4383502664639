package com.dalrovia.zip;

import com.dalrovia.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The filter is private with no setter, so every file entry is extracted.
 */
public final class ZipExtractor {
    private EntryFilter filter = EntryFilter.ACCEPT_ALL;

    public void extract(InputStream in, File targetDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String name = entry.getName();
            // Directories are created from each file's parent path instead.
            if (!name.endsWith("/")) { // don't process directories
                if (filter.accepts(name)) {
                    extractEntry(zip, targetDir, name, entry.getTime());
                }
                // Also called for rejected entries, skipping their data.
                zip.closeEntry();
            }
        }
        // Also closes the caller's stream.
        zip.close();
    }

    private void extractEntry(ZipInputStream in, File targetDir, String name, long lastModified) throws IOException {
        File targetFile = new File(targetDir, name).getAbsoluteFile();
        // refuse entries whose path leads outside the target directory
        String basePath = (targetDir != null ? targetDir : new File(".")).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out-x" from matching the base "/out".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!targetFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry outside target dir: " + name);
        }
        ensureDirectory(targetFile.getParentFile());

        // The zip stream stays open because the next entries are read from it; the file stream is
        // closed.
        StreamUtils.copy(in, new FileOutputStream(targetFile), false, true);

        // Entries without a stored time report -1 and keep the current time.
        if (lastModified > 0) {
            targetFile.setLastModified(lastModified);
        }
    }

    private void ensureDirectory(File dir) throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Error creating dir " + dir);
        }
    }
}
