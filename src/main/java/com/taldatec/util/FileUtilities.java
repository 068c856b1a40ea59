/*
 * Collects the regular entries under a directory tree, optionally only those whose names end with
 * a suffix, recursing into subdirectories except ones named with a leading dot; each directory's
 * own files come before those of its subdirectories.
 */
package com.taldatec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtilities {

    public static List<File> getSubtree(File directory) {
        return getSubtree(directory, null);
    }

    public static List<File> getSubtree(File directory, String fileSuffix) {
        if(directory.isDirectory()) {
            // A null suffix accepts every non-directory entry; with ".java", "A.java" is kept and
            // "A.txt" dropped.
            final File[] files = directory.listFiles(f -> !f.isDirectory() && (fileSuffix == null || f.getName().endsWith(fileSuffix)));
            final File[] dirs = directory.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
            // If listing fails, subdirectories are skipped too and the result is empty.
            if (files != null) {
                final List<File> result = new ArrayList<>(files.length);
                Collections.addAll(result, files);
                if (dirs != null) {
                    for (final File dir : dirs) {
                        result.addAll(getSubtree(dir, fileSuffix));
                    }
                }
                return result;
            }
        }
        return new ArrayList<>();
    }

}
