/*
 * Decides whether an update is needed and stores that boolean in the context under needsUpdate. It
 * walks the config's files entries, stopping at the first missing or hash-mismatched file. On Java
 * 9 and later, when the config has a javafx section, it also builds the JavaFX dependency URL list
 * and checks the local copies. A forced update in the context overrides both checks.
 */
package pl.dorrania.bootstrap.task.impl;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.Checksum;
import pl.dorrania.bootstrap.utils.JavaVersion;
import pl.dorrania.bootstrap.utils.OSUtils;
import pl.dorrania.bootstrap.utils.fx.JFXInjection;
import pl.dorrania.bootstrap.utils.fx.RuntimeProperties;

public class FileValidationTask implements Task {

    @Override
    public String getName() {
        return "File Validation";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        JSONObject configData = context.getConfigData();
        // Starts false and becomes true only after a matching file. A config with no files, or
        // only non-downloadable entries, therefore counts as outdated and asks for an update.
        boolean isExecutableUpToDate = false;
        if (configData.has("files")) {
            JSONObject filesObject = configData.getJSONObject("files");
            for (String key : filesObject.keySet()) {
                JSONObject fileObject = filesObject.getJSONObject(key);
                if (!fileObject.has("downloads")) {
                    Log.println("File " + key + " is not downloadable, skipping");
                    continue;
                }
                JSONObject downloadsObject = fileObject.getJSONObject("downloads");
                JSONObject rawObject = downloadsObject.getJSONObject("raw");
                
                Path localFile = context.getWorkingDirectory().resolve(key);
                if (!Files.exists(localFile)) {
                    Log.println("File " + key + " is missing");
                    isExecutableUpToDate = false;
                    // Breaking leaves the flag false even if earlier files matched, and later
                    // files are not checked.
                    break;
                }
                
                if (Checksum.equals(localFile, rawObject.getString("sha1"))) {
                    Log.println("File " + key + " is up to date");
                    isExecutableUpToDate = true;
                } else {
                    Log.println("File " + key + " is outdated");
                    isExecutableUpToDate = false;
                    break;
                }
            }
        }
        if (JavaVersion.get() >= 9 && configData.has("javafx")) {
            JSONObject javafxObject = configData.getJSONObject("javafx");
            String jfxUrl = javafxObject.getString("maven");
            String jfxVersion = javafxObject.getString("version");
            // && binds tighter than ||, so the pinned version applies to macOS 10.x or to 32-bit
            // Windows, each case on its own.
            if (OSUtils.getOS() == OSUtils.OS.MACOS && RuntimeProperties.OS_VERSION.startsWith("10.") || OSUtils.getOS() == OSUtils.OS.WIN && !OSUtils.isWindows64Bit()) {
                jfxVersion = "19.0.2.1";
            }
            List<Object> jfxModules = javafxObject.getJSONArray("modules").toList();
            // The URL list is built from this config's maven URL, version and modules before the
            // local dependencies are checked.
            JFXInjection.buildDependencyUrlsList(jfxUrl, jfxVersion, jfxModules);
            boolean areLocalDependenciesValid = JFXInjection.areLocalDependenciesValid();
            Log.println("JFX dependencies are " + (areLocalDependenciesValid ? "valid" : "invalid"));
            boolean needsUpdate = context.isForceUpdate() || !isExecutableUpToDate || !areLocalDependenciesValid;
            // A ConditionalTask built with the key needsUpdate reads this value. With a javafx
            // section, an invalid dependency set alone is enough to require an update.
            context.put("needsUpdate", needsUpdate);
            return TaskResult.success(needsUpdate ? "Updates required" : "All files are up to date");
        }
        boolean needsUpdate = context.isForceUpdate() || !isExecutableUpToDate;
        context.put("needsUpdate", needsUpdate);
        Log.println("Executable is " + (isExecutableUpToDate ? "up to date" : "outdated"));
        return TaskResult.success(needsUpdate ? "Updates required" : "All files are up to date");
    }

    @Override
    public double getWeight() {
        return 1.0;
    }
}
