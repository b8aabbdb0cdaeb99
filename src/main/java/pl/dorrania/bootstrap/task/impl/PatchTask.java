/*
 * Brings the launcher jar up to date by applying a chain of binary patches listed in the config
 * under "patches", keyed by the SHA-1 of the jar each one applies to. execute hashes the jar,
 * downloads the matching patch on a separate Downloader thread, waits on its latch, has
 * patchLauncher rewrite the jar through temp copies, then rehashes and repeats until no key
 * matches. A missing jar, a missing "patches" object or no matching hash all end as success; an
 * interrupted download wait or a failed patch ends as failure.
 */
package pl.dorrania.bootstrap.task.impl;

import com.dorrania.bootstrap.internal.jbeat.Patcher;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.Checksum;
import pl.dorrania.bootstrap.utils.RandomString;
import pl.dorrania.bootstrap.utils.URLUtils;

/**
 * Task for applying launcher patches via JBeat.
 */
public class PatchTask implements Task {
	
	@Override
	public String getName() {
		return "Patch";
	}
	
	@Override
	public double getWeight() {
		return 2.0;
	}
	
	@Override
	public TaskResult execute(TaskContext context) throws Exception {
		Path launcherJar = context.getLauncherJar();
		
		// Check if launcher jar exists
		if (!Files.exists(launcherJar)) {
			Log.println("Launcher jar is missing, skipping patching");
			return TaskResult.success("No patching needed");
		}

		JSONObject configData = context.getConfigData();
		if (!configData.has("patches")) {
			Log.println("No patches to apply");
			return TaskResult.success("No patches available");
		}

		JSONObject patchesObject = configData.getJSONObject("patches");
		String checksum = Checksum.sha1(launcherJar);
		int patchCount = 0;

		// Apply all applicable patches
		while (patchesObject.has(checksum)) {
			Log.println("Patching launcher with " + checksum);
			JSONObject patchObject = patchesObject.getJSONObject(checksum);
			
			// Check algorithm support
			if (patchObject.has("algo") && patchObject.getInt("algo") != 0) {
				// An "algo" other than 0 stops the chain but still reports success, counting only
				// the patches applied before it.
				Log.println("Unsupported patch algorithm, skipping patching");
				break;
			}

			// Get mirror URL for patch download
			String mirrorHost = context.getLastWorkingMirror();
			if (mirrorHost != null && mirrorHost.contains("/")) {
				mirrorHost = mirrorHost.substring(0, mirrorHost.lastIndexOf('/'));
			}

			// Prepare patch download
			String path = patchObject.getString("path");
			String host = patchObject.optString("host", mirrorHost);
			String patchUrl = host + path;
			
			// Named after the source checksum, as patch-<sha1>.bin in the launcher directory; a
			// leftover file of that name is removed first.
			Path patchFile = context.getLauncherDirectory().resolve(String.format("patch-%s.bin", checksum));
			
			// Delete existing patch file if present
			try {
				Files.deleteIfExists(patchFile);
			} catch (Exception ignored) {}

			// Download patch
			Downloader.Controller controller = new Downloader.Controller();
			Thread thread = new Thread(new Downloader(context.getUserInterface().getController(), URLUtils.constantURL(patchUrl), patchFile, controller));
			thread.start();
			
			try {
				// Blocks this task until the Downloader counts the latch down; an interrupt here
				// aborts the whole task as a failure.
				controller.hasDownloadedLatch.await();
			} catch (InterruptedException e) {
				return TaskResult.failure("Failed to download patch", e);
			}

			// Apply patch
			if (!patchLauncher(launcherJar, patchFile)) {
				return TaskResult.failure("Failed to apply patch");
			}

			// Check for more patches
			patchesObject.remove(checksum);
			// The entry just applied was removed above, so even if the patch leaves the hash
			// unchanged the loop cannot pick the same patch again.
			checksum = Checksum.sha1(launcherJar);
			Log.println("Launcher patched, new checksum is '" + checksum + "'");
			patchCount++;
		}

		if (patchCount == 0) {
			Log.println("No patches to apply");
			return TaskResult.success("No patches needed");
		}
		
		return TaskResult.success("Applied " + patchCount + " patch(es)");
	}
	
	private boolean patchLauncher(Path file, Path patchFile) {
		// Both temps share a random six-character suffix, e.g. launcher.jar.src.ab12cd.tmp and
		// launcher.jar.patched.ab12cd.tmp, and the jar is replaced only by the final move after
		// Patcher has written its output; after that move the patched temp no longer exists, so
		// the cleanup removes only the source copy.
		String suffix = "." + RandomString.getAlphaNumericString(6) + ".tmp";
		Path sourceTemp = file.getParent().resolve(file.getFileName() + ".src" + suffix);
		Path targetTemp = file.getParent().resolve(file.getFileName() + ".patched" + suffix);

		try {
			// Copy original file to source temp
			Files.copy(file, sourceTemp, StandardCopyOption.REPLACE_EXISTING);
			Log.println("Patching launcher...");
			
			// Apply patch
			new Patcher(patchFile, sourceTemp, targetTemp).patch();
			
			// Replace original with patched version
			Files.move(targetTemp, file, StandardCopyOption.REPLACE_EXISTING);
			Log.println("Successfully patched launcher");
			return true;
		} catch (Exception e) {
			Log.error("Failed to patch launcher", e);
			AlertUtils.displayException("Fatal error", "Failed to patch launcher", e);
			return false;
		} finally {
			// Cleanup temp files
			try {
				Files.deleteIfExists(sourceTemp);
				Files.deleteIfExists(targetTemp);
			} catch (Exception ignored) {}
		}
	}
}
