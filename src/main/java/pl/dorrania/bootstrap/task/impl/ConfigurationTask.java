/*
 * Loads the launcher configuration JSON into the TaskContext, from a remote URL when the context
 * holds mirrorUrl and otherwise from a local cache file. After a remote fetch, the JSON is stamped
 * with timestamps and with the mirror and config host held in the context, handed to
 * setConfigData, and then written to the launcher data file as MIME Base64 with its byte order
 * reversed. Reading undoes those steps. It rejects caches older than 14 days by both file time and
 * embedded timestamp, and restores the cached mirror into the context only while it is under a day
 * old.
 */
package pl.dorrania.bootstrap.task.impl;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.StringUtils;
import pl.dorrania.bootstrap.utils.URLUtils;
import pl.dorrania.bootstrap.utils.Utils;

public class ConfigurationTask implements Task {

    @Override
    public String getName() {
        return "Configuration";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        Optional<URL> mirrorUrl = context.get("mirrorUrl");
        // Only the presence of mirrorUrl picks the source: a failed remote read fails the task and
        // does not fall back to the cache.
        if (mirrorUrl.isPresent()) return saveLocalCache(context, mirrorUrl.get()) ? TaskResult.success("Configuration loaded from remote") : TaskResult.failure("Failed to read remote configuration");
        else return readLocalCache(context) ? TaskResult.success("Configuration loaded from cache") : TaskResult.failure("No valid configuration available");
    }

    private boolean saveLocalCache(TaskContext context, URL url) {
        Optional<JSONObject> optional = URLUtils.getJSONFromURL(url);
        if (!optional.isPresent()) {
            Log.println("Failed to read remote configuration");
            return false;
        }
        JSONObject object = optional.get();
        // A timestamp sent by the server is kept; otherwise the fetch time in epoch seconds is
        // stored, which readLocalCache later compares against its 14-day limit.
        if (!object.has("timestamp")) {
            object.put("timestamp", new Date().getTime() / 1000L);
        }

        if (context.getLastWorkingMirror() != null) {
            object.put("lastWorkingMirror", context.getLastWorkingMirror());
            // mirrorCacheTime is written only together with a known mirror, and readLocalCache
            // restores a mirror only when both keys are present.
            object.put("mirrorCacheTime", new Date().getTime() / 1000L);
        }
        if (context.getLastWorkingConfigHost() != null) {
            object.put("lastWorkingConfigHost", context.getLastWorkingConfigHost());
        }

        // The context gets the config before the file write, so after a failed save the config is
        // still in memory even though this method returns false.
        context.setConfigData(object);
        byte[] bytes = Base64.getMimeEncoder().encode(StringUtils.getBytes(object.toString()));
        try {
            Log.println("Saving local cache...");
            Path launcherData = context.getLauncherData();
            Utils.createRawFile(launcherData.toFile());
            // On disk the Base64 text is stored byte-reversed; readLocalCache reverses it again
            // before decoding, so the two methods must change together.
            Files.write(launcherData, StringUtils.reverseBytes(bytes));
            return true;
        } catch (Exception e) {
            Log.println("Failed to save local cache");
            AlertUtils.displayException("Fatal error", e);
            e.printStackTrace();
            try {
                // Removes a partly written cache so a later offline start does not read it.
                Files.deleteIfExists(context.getLauncherData());
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    private boolean readLocalCache(TaskContext context) {
        Path launcherData = context.getLauncherData();
        try {
            // An absent or empty file leaves no offline fallback, so the task fails.
            if (!Files.exists(launcherData) || Files.size(launcherData) <= 0) {
                Log.println("Server is offline, and local cached data is not valid");
                return false;
            }
            FileTime lastModified = Files.getLastModifiedTime(launcherData);
            // 14 days in milliseconds is 1,209,600,000. A file last modified 15 days ago is
            // deleted here, before any decoding.
            if (new Date().getTime() - lastModified.toMillis() > (1000L * 60L * 60L * 24L * 14L)) {
                Log.println("Local cached data is too old, deleting");
                Files.deleteIfExists(launcherData);
                return false;
            }
        } catch (IOException e) {
            return false;
        }

        try {
            byte[] bytesDecoded = Base64.getMimeDecoder().decode(StringUtils.reverseBytes(Files.readAllBytes(launcherData)));
            String data = StringUtils.getString(bytesDecoded);
            if (Utils.isJSONValid(data)) {
                JSONObject jsonData = new JSONObject(data);
                if (jsonData.has("timestamp")) {
                    // The same 14-day limit, in seconds (1,209,600), is applied to the embedded
                    // timestamp. Because that value may come from the server, a file saved
                    // recently can still expire here.
                    if (new Date().getTime() / 1000L - jsonData.getLong("timestamp") > (60L * 60L * 24L * 14L)) {
                        Log.println("Local cached data is too old, deleting...");
                        Files.deleteIfExists(launcherData);
                        return false;
                    }
                }

                if (jsonData.has("lastWorkingMirror") && jsonData.has("mirrorCacheTime")) {
                    long cacheAge = new Date().getTime() / 1000L - jsonData.getLong("mirrorCacheTime");
                    // 86400 seconds is one day, so the mirror is trusted for a shorter window than
                    // the config itself. Example: a cacheAge of 30000 s restores the mirror and
                    // logs an age of 8h, because the division is integer.
                    if (cacheAge < 86400L) {
                        context.setLastWorkingMirror(jsonData.getString("lastWorkingMirror"));
                        Log.println("Loaded cached mirror: " + context.getLastWorkingMirror() + " (age: " + (cacheAge / 3600) + "h)");

                        // The config host is restored only together with a fresh mirror.
                        if (jsonData.has("lastWorkingConfigHost")) {
                            context.setLastWorkingConfigHost(jsonData.getString("lastWorkingConfigHost"));
                            Log.println("Loaded cached config host: " + context.getLastWorkingConfigHost());
                        }
                    } else {
                        Log.println("Cached mirror is too old (" + (cacheAge / 3600) + "h), ignoring");
                    }
                }
                context.setConfigData(jsonData);
                return true;
            } else {
                Log.println("Local cached data is not valid, deleting...");
                Files.deleteIfExists(launcherData);
            }
        } catch (IllegalArgumentException | IOException e) {
            Log.println("Local cached data error");
            AlertUtils.displayException("Error", "Local cached data is not valid, deleting...", e);
            e.printStackTrace();
            try {
                Files.deleteIfExists(launcherData);
            } catch (IOException ignored) {
            }
        }
        // Reached after the invalid-JSON and exception paths, both of which have already tried to
        // delete the cache.
        return false;
    }

    @Override
    public double getWeight() {
        return 1.0;
    }
}
