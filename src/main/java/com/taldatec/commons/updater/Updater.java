package com.taldatec.commons.updater;

import com.taldatec.util.OS;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Updater {

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("JAR Update failed because, too few arguments: " + Arrays.asList(args));
            printUsage();
            return;
        }

        String pathApp = args[0];
        String pathUpdate = args[1];
        String versionOld = args[2];

        final Path app = path(pathApp);
        // Assumes pathApp ends in a four-character extension such as ".jar": "app.jar" with
        // versionOld "1.2" gives the backup "app-1.2.jar".
        final Path backup = path(pathApp.substring(0, pathApp.length() - 4) + "-" + versionOld + ".jar");
        int retries = 5;
        // A retry skips the moves that already succeeded, so that it neither moves the new JAR over
        // the backup nor looks for a new JAR that is already in place.
        boolean oldSaved = false, updateMoved = false;
        // Up to six attempts in all: the post-decrement check lets retries 5 through 0 each report
        // before giving up with exit code 1.
        do {
            try {
                // The old JAR must leave its place first, since the move below does not replace an
                // existing file.
                if (!oldSaved) {
                    saveMoveFile(app, backup);
                    oldSaved = true;
                }
                if (!updateMoved) {
                    Files.move(path(pathUpdate), app);
                    updateMoved = true;
                }
                Runtime.getRuntime().exec(new String[] { "java", "-jar", app.toAbsolutePath().toString() });
                if (args.length > 3 && args[3] != null && args[3].endsWith(".jar") && args[3].contains("-updater")) {
                    Files.deleteIfExists(path(args[3]));
                }
                // Exits only after the new JAR has been started.
                System.exit(0);
            } catch (IOException e) {
                System.err.println("Update failed due to: " + e.getMessage());
                System.err.println(retries + " retries left.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } while (retries-- > 0);

        System.exit(1);
    }

    public static void printUsage() {
        System.out.println("Updater <JARtoUpdateAndRun> <newJAR> <versionOldJAR> [<app>-updater.jar]");
    }

    /**
     * On Windows, renaming a file away and back throws IOException while another process holds it
     * open.
     */
    public static void ensureUnlock(Path path) throws IOException {
        if (OS.type != OS.Windows) return;
        if (!Files.isRegularFile(path)) return;
        final Path temp = Files.createTempFile(path.toAbsolutePath().getParent(), null, null);
        try {
            // REPLACE_EXISTING is needed because createTempFile already created temp.
            Files.move(path, temp, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        // Once moved, temp holds the only copy of the file: it is not deleted if the move back fails.
        Files.move(temp, path);
    }

    /**
     * Moves source to target. On non-Windows systems an existing target is kept aside
     * and restored if the move fails.
     */
    public static void saveMoveFile(Path source, Path target) throws IOException {
        // !notExists also covers targets whose existence cannot be determined.
        if (OS.type != OS.Windows && !Files.notExists(target)) {
            final Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), null, null);
            Files.move(target, temp, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(source, target);
            } catch (IOException e) {
                // Puts the kept-aside target back before rethrowing.
                Files.move(temp, target);
                throw e;
            }
            // Deleted only after a successful move: if restoring fails, temp holds the only copy.
            Files.deleteIfExists(temp);
        } else {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path path(String basePath, String... more) {
        return FileSystems.getDefault().getPath(basePath, more);
    }
}
