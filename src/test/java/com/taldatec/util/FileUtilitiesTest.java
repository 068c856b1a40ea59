/*
 * Checks that getSubtree collects files recursively, listing the folder's own files before those
 * of subfolders. It must skip folders whose names start with a dot, and a .txt filter must narrow
 * the result.
 */
package com.taldatec.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilitiesTest {

    @Test
    void getSubtreeListsOwnFilesFirstAndSkipsDotFolders(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        Files.createDirectories(dir.resolve(".git"));
        for (String name : List.of("a.txt", ".b.txt", "c.log", "sub/d.txt", ".git/e.txt")) {
            Files.writeString(dir.resolve(name), name);
        }
        final File root = dir.toFile();

        final List<File> all = FileUtilities.getSubtree(root);
        assertEquals(4, all.size());
        // The folder's own files come back in no fixed order, so they are compared as a set;
        // .b.txt stays because only dot folders are skipped.
        assertEquals(Set.of(file(dir, "a.txt"), file(dir, ".b.txt"), file(dir, "c.log")), Set.copyOf(all.subList(0, 3)));
        assertEquals(file(dir, "sub/d.txt"), all.get(3));

        // The filter drops c.log but keeps the dot file and the subfolder's d.txt.
        final List<File> txt = FileUtilities.getSubtree(root, ".txt");
        assertEquals(Set.of(file(dir, "a.txt"), file(dir, ".b.txt")), Set.copyOf(txt.subList(0, 2)));
        assertEquals(List.of(file(dir, "sub/d.txt")), txt.subList(2, txt.size()));

        // A plain file given as the root yields an empty list.
        assertEquals(List.of(), FileUtilities.getSubtree(file(dir, "a.txt")));
    }

    private static File file(Path dir, String name) {
        return dir.resolve(name).toFile();
    }
}
