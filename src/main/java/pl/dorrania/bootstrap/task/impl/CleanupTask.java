/*
 * Deletes leftover launcher files as one step of the bootstrap task sequence. It first removes a
 * fixed list of named files in the working and launcher directories, then every *.tmp file in the
 * working directory and every patch-*.bin file in the launcher directory. Each failure is
 * swallowed, so the task always reports success, and its message carries the number of files
 * actually removed.
 */
package pl.dorrania.bootstrap.task.impl;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;

public class CleanupTask implements Task {

    @Override
    public String getName() {
        return "Cleanup";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        Path workingDirectory = context.getWorkingDirectory();
        Path launcherDirectory = context.getLauncherDirectory();
        // Counts only files that existed and were removed, because deleteIfExists returns false
        // for an absent path; a clean install ends with 0 and no log line.
        int deletedCount = 0;
        Path[] oldFiles = {
                workingDirectory.resolve("sklauncher.jar"),
                launcherDirectory.resolve("launcher.jar"),
                launcherDirectory.resolve("launcher.pack"),
                launcherDirectory.resolve("launcher.pack.lzma"),
                launcherDirectory.resolve("launcher.bps"),
                launcherDirectory.resolve("_IF_YOU_WANT_REINSTALL_LAUNCHER__DELETE_FILES_BELOW"),
                launcherDirectory.resolve("sklauncher.log"),
                launcherDirectory.resolve("sklauncher.data")
        };
        for (Path file : oldFiles) {
            try {
                if (Files.deleteIfExists(file)) {
                    deletedCount++;
                }
            } catch (Exception ignored) {
            }
        }
        // A failure opening the directory stream, such as a missing directory, skips this whole
        // pattern instead of failing the task. Inside the loop each entry is deleted on its own,
        // so one locked file does not stop the rest.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(workingDirectory, "*.tmp")) {
            for (Path file : stream) {
                try {
                    if (Files.deleteIfExists(file)) {
                        deletedCount++;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Same scheme as the *.tmp pass, applied to patch-*.bin files in the launcher directory
        // rather than the working directory.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(launcherDirectory, "patch-*.bin")) {
            for (Path file : stream) {
                try {
                    if (Files.deleteIfExists(file)) {
                        deletedCount++;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // The log line appears only when something was removed, while the result message always
        // reports the count, including 0.
        if (deletedCount > 0) {
            Log.println("Cleaned up " + deletedCount + " legacy files");
        }
        return TaskResult.success("Cleaned up " + deletedCount + " files");
    }

    @Override
    public double getWeight() {
        return 0.5;
    }
}
