/*
 * Runs the updater's main in a separate JVM inside a temporary folder, then checks which files end
 * up where. Each placeholder JAR holds short text, so a file's content shows whether it was moved,
 * backed up or deleted. runUpdater leaves the child's merged output in a field that later
 * assertions print on failure. Once pathVariable is set, it stays in force for the rest of that
 * test.
 */
package com.taldatec.commons.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class UpdaterTest {

    @TempDir
    Path dir;

    /**
     * Holds the combined stdout and stderr of the last child run; it is passed as the assertion
     * message so a failing run explains itself.
     */
    private String output;

    /** The child's PATH when set: a folder without java makes starting the new JAR fail. */
    private String pathVariable;

    /** Runs the updater program in a child JVM, since its main calls System.exit, with dir as working folder. */
    private int runUpdater(String... args) throws Exception {
        // Uses the test JVM's own java binary and class path, so the child finds Updater without
        // any extra setup.
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Updater.class.getName()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        if (pathVariable != null) builder.environment().put("PATH", pathVariable);
        final Process process = builder.start();
        // Reads all output before waiting, because a child that writes more than the pipe buffer
        // holds would block and never exit.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void updatesKeepsBackupAndDeletesUpdater() throws Exception {
        Files.writeString(dir.resolve("app.jar"), "old");
        Files.writeString(dir.resolve("app-new.jar"), "new");
        // A stale backup under the target version's name must be overwritten by the current
        // app.jar.
        Files.writeString(dir.resolve("app-1.0.jar"), "stale");
        Files.writeString(dir.resolve("app-updater.jar"), "updater");

        assertEquals(0, runUpdater("app.jar", "app-new.jar", "1.0", "app-updater.jar"), output);
        assertEquals("new", read("app.jar"));
        assertEquals("old", read("app-1.0.jar"));
        assertFalse(Files.exists(dir.resolve("app-new.jar")));
        assertFalse(Files.exists(dir.resolve("app-updater.jar")));
    }

    @Test
    void tooFewArgumentsPrintsThemAndUsage() throws Exception {
        runUpdater("app.jar", "app-new.jar");
        assertTrue(output.contains("too few arguments: [app.jar, app-new.jar]"), output);
        assertTrue(output.contains("Updater <JARtoUpdateAndRun> <newJAR> <versionOldJAR> [<app>-updater.jar]"), output);
    }

    @Test
    void failedUpdateRetriesExitsOneAndKeepsOldJar() throws Exception {
        Files.writeString(dir.resolve("app.jar"), "old");

        // No app-new.jar exists, so every attempt fails and the retry count runs down to zero.
        assertEquals(1, runUpdater("app.jar", "app-new.jar", "1.0"), output);
        assertTrue(output.strip().endsWith("0 retries left."), output);
        assertEquals("old", read("app-1.0.jar"));

        // When the new JAR is in place but can't be started, the retries leave both moves alone.
        Files.writeString(dir.resolve("app.jar"), "old");
        Files.writeString(dir.resolve("app-new.jar"), "new");
        // A PATH that holds only the temp folder has no java in it, so launching the new JAR fails
        // after the moves are done.
        pathVariable = dir.toString();
        assertEquals(1, runUpdater("app.jar", "app-new.jar", "2.0"), output);
        assertEquals("old", read("app-2.0.jar"));
        assertEquals("new", read("app.jar"));
    }

    @Test
    void saveMoveFileReplacesTargetAndRestoresItOnFailure() throws IOException {
        final Path source = dir.resolve("source");
        final Path target = dir.resolve("target");
        Files.writeString(source, "source");
        Files.writeString(target, "target");

        Updater.saveMoveFile(source, target);
        assertEquals("source", read("target"));

        // The first move used up source, so this call fails; target must keep its content and no
        // temporary or backup file may remain.
        assertThrows(IOException.class, () -> Updater.saveMoveFile(source, target));
        assertEquals("source", read("target"));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(List.of(target), files.toList());
        }
    }
}
