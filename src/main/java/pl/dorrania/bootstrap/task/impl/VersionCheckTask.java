/*
 * Gates startup on the config's version manifest: it must declare "format" 2 and a "version", and
 * this bootstrap's own version must not be lower than that version, otherwise the task alerts the
 * user and fails.
 */
package pl.dorrania.bootstrap.task.impl;

import org.json.JSONObject;
import com.github.zafarkhaja.semver.Version;

import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.OSUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

/**
 * Task for checking bootstrap version against config requirements.
 */
public class VersionCheckTask implements Task {
	
	@Override
	public String getName() {
		return "Version Check";
	}
	
	@Override
	public double getWeight() {
		return 0.5;
	}
	
	@Override
	public TaskResult execute(TaskContext context) {
		JSONObject configData = context.getConfigData();
		
		// Verify format and version
		if (!configData.has("format") || configData.getInt("format") != 2 || !configData.has("version")) {
			AlertUtils.displayError("Error", "Failed to read version manifest. Please restart or update the launcher.");
			return TaskResult.failure("Invalid version manifest");
		}

		// Compared as semantic versions, e.g. a local 1.2.0 against a remote 1.3.0 is older and
		// fails, while an equal or newer local version passes.
		Version remoteVersion = Version.valueOf(configData.getString("version"));
		
		// Check if update is required
		if (BootstrapConstants.getVersion().lessThan(remoteVersion)) {
			// An "update" object supplies the warning's title and text and optionally a link
			// handed to OSUtils.openLink; without it the outdated state is only logged, and both
			// paths return failure.
			if (configData.has("update")) {
				JSONObject updateObject = configData.getJSONObject("update");
				AlertUtils.displayWarning(updateObject.getString("title"), updateObject.getString("header"));
				
				// Open update URL if present
				if (updateObject.has("url")) {
					OSUtils.openLink(URLUtils.constantURI(updateObject.getString("url")));
				}
				
				Log.println("Update available, please update the bootstrap");
			} else {
				Log.println("Your bootstrap is probably outdated");
			}
			return TaskResult.failure("Bootstrap is outdated");
		}
		
		Log.println("Bootstrap is up to date");
		return TaskResult.success("Bootstrap version is current");
	}
}
