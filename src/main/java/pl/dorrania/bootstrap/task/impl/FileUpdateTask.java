/*
 * Brings the files listed in the config's files object up to date, comparing each local copy's
 * SHA-1 with the expected raw hash and downloading only those that differ. Downloads run in
 * parallel on the context's download executor. Each job prefers the lzma variant when present: it
 * downloads to a .xz file in the launcher directory, verifies it, unpacks it into the working
 * directory and verifies the result again. The task waits on every future and fails with an alert
 * if any job returned false or threw.
 */
package pl.dorrania.bootstrap.task.impl;

import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.Checksum;
import pl.dorrania.bootstrap.utils.IOUtils;
import pl.dorrania.bootstrap.utils.StringUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

public class FileUpdateTask implements Task {

    @Override
    public String getName() {
        return "File Update";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        JSONObject configData = context.getConfigData();
        // Requires the config to contain a files object; getJSONObject throws otherwise.
        JSONObject filesObject = configData.getJSONObject("files");
        List<Future<Boolean>> downloadFutures = new ArrayList<>();
        List<String> filesToUpdate = new ArrayList<>();

        for (String key : filesObject.keySet()) {
            JSONObject fileObject = filesObject.getJSONObject(key);
            if (!fileObject.has("downloads")) {
                Log.println("File " + key + " is not downloadable, skipping");
                continue;
            }

            JSONObject downloadsObject = fileObject.getJSONObject("downloads");
            JSONObject rawObject = downloadsObject.getJSONObject("raw");
            Path localFile = context.getWorkingDirectory().resolve(key);

            // Keys are paths relative to the working directory. A matching hash skips the file, so
            // a run with everything current submits no downloads.
            if (Checksum.equals(localFile, rawObject.getString("sha1"))) {
                Log.println("File " + key + " is up to date");
                continue;
            }

            filesToUpdate.add(key);
        }

        // The JSON objects are read again for each key so the lambda captures effectively final
        // values.
        for (String key : filesToUpdate) {
            JSONObject fileObject = filesObject.getJSONObject(key);
            JSONObject downloadsObject = fileObject.getJSONObject("downloads");
            JSONObject rawObject = downloadsObject.getJSONObject("raw");
            boolean isCompressed = downloadsObject.has("lzma");
            JSONObject lzmaObject = isCompressed ? downloadsObject.getJSONObject("lzma") : null;

            Future<Boolean> future = context.getDownloadExecutor().submit(() -> {
                try {
                    Path localFile = context.getWorkingDirectory().resolve(key);

                    String mirrorHost = context.getLastWorkingMirror();
                    // Only the part of the cached mirror before its last slash is kept, so a/b/c
                    // becomes a/b. It serves as the host when the download entry has none of its
                    // own.
                    if (mirrorHost != null && mirrorHost.contains("/")) {
                        mirrorHost = mirrorHost.substring(0, mirrorHost.lastIndexOf('/'));
                    }

                    JSONObject downloadObj = isCompressed ? lzmaObject : rawObject;
                    String path = downloadObj.getString("path");
                    String host = downloadObj.optString("host", mirrorHost);
                    // Host and path are joined as-is, so the slash between them must come from one
                    // of the two strings.
                    String remoteUrl = host + path;

                    Path targetFile = isCompressed ? context.getLauncherDirectory().resolve(key + ".xz") : localFile;
                    // A key containing .. segments could resolve outside the working directory,
                    // and such entries are refused before any download. The compressed target is
                    // also checked against the launcher directory, where it is written.
                    if (!isInside(context.getWorkingDirectory(), localFile)
                            || (isCompressed && !isInside(context.getLauncherDirectory(), targetFile))) {
                        Log.println("File " + key + " resolves outside of its directory, skipping");
                        return false;
                    }
                    new Downloader(context.getUserInterface().getController(), URLUtils.constantURL(remoteUrl), targetFile).run();

                    String expectedHash = isCompressed ? lzmaObject.getString("sha1") : rawObject.getString("sha1");
                    // The first check covers the downloaded bytes: the lzma sha1 for compressed
                    // files, the raw sha1 otherwise.
                    if (!Checksum.equals(targetFile, expectedHash)) {
                        Log.println("Provided hash for " + key + " is INVALID");
                        Files.deleteIfExists(targetFile);
                        return false;
                    }

                    if (isCompressed) {
                        if (!unpackFile(targetFile, localFile)) {
                            return false;
                        }
                    }

                    // The raw hash is checked on the final file. For uncompressed downloads this
                    // repeats the earlier check on the same path.
                    if (!Checksum.equals(localFile, rawObject.getString("sha1"))) {
                        Log.println("Provided hash for decompressed " + key + " is INVALID");
                        Files.deleteIfExists(localFile);
                        if (isCompressed) {
                            Files.deleteIfExists(targetFile);
                        }
                        return false;
                    }

                    Log.println("File " + key + " updated successfully");
                    if (isCompressed) {
                        Files.deleteIfExists(targetFile);
                    }
                    return true;
                } catch (Exception e) {
                    Log.error("Failed to update file " + key, e);
                    return false;
                }
            });
            downloadFutures.add(future);
        }

        // Every future is awaited even after a failure, so all jobs have finished when the task
        // returns.
        boolean allSuccessful = true;
        for (Future<Boolean> future : downloadFutures) {
            try {
                if (!future.get()) {
                    allSuccessful = false;
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.error("Download task failed", e);
                allSuccessful = false;
            }
        }

        if (!allSuccessful) {
            AlertUtils.displayError("Critical Error", "Some files failed to download or verify");
            return TaskResult.failure("Some files failed to download");
        }

        return TaskResult.success("All files updated successfully");
    }

    private static boolean isInside(Path base, Path file) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedFile = file.toAbsolutePath().normalize();
        // Both paths are normalized so .. segments collapse before the prefix test. A path equal
        // to the base itself is rejected.
        return !normalizedFile.equals(normalizedBase) && normalizedFile.startsWith(normalizedBase);
    }

    /**
     * Decompresses the XZ file into output. On failure both files are deleted and false is
     * returned; on success the packed file is removed.
     */
    private boolean unpackFile(Path packedFile, Path output) {
        Log.println("Unpacking " + packedFile.getFileName() + "...");

        // The output stream opens first, so output is created or truncated even if the XZ stream
        // fails to open; the catch block then deletes it.
        try (OutputStream out = Files.newOutputStream(output);
             XZInputStream xzIn = new XZInputStream(Files.newInputStream(packedFile))) {
            IOUtils.copy(xzIn, out);
        } catch (IOException e) {
            AlertUtils.displayException("Fatal error", "Failed to unpack launcher files", e);
            Log.println("Failed to unpack '" + packedFile.getFileName() + "' to '" + output.getFileName() + "'\n" + StringUtils.getStackTrace(e));
            try {
                Files.deleteIfExists(packedFile);
                Files.deleteIfExists(output);
            } catch (IOException ignored) {
            }
            return false;
        }

        try {
            Files.deleteIfExists(packedFile);
        } catch (IOException ignored) {
        }

        Log.println("Successfully unpacked file '" + packedFile.getFileName() + "' to '" + output.getFileName() + "'");
        return true;
    }

    @Override
    public double getWeight() {
        return 3.0;
    }
}
