package pl.dorrania.bootstrap.task.impl;

import org.json.JSONObject;

import java.net.URL;
import java.util.Optional;

import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.URLUtils;

/**
 * Task for discovering and testing mirrors.
 * Prioritizes the cached mirror from a previous run.
 */
public class MirrorDiscoveryTask implements Task {
	
	@Override
	public String getName() {
		return "Mirror Discovery";
	}
	
	@Override
	public double getWeight() {
		return 1.5;
	}
	
	@Override
	public TaskResult execute(TaskContext context) throws Exception {
		// Priority 1: Try last working mirror from cache
		String cachedMirror = context.getLastWorkingMirror();
		if (cachedMirror != null) {
			try {
				URL url = URLUtils.constantURL(cachedMirror);
				Log.println("Trying cached mirror: " + url.getHost());
				long start = System.nanoTime();
				Optional<URL> result = testMirror(url, start, context);
				if (result.isPresent()) {
					context.put("mirrorUrl", result.get());
					return TaskResult.success("Using cached mirror: " + url.getHost());
				}
				Log.println("Cached mirror failed, trying others...");
				context.setLastWorkingMirror(null); // Clear invalid cache
			} catch (Exception e) {
				Log.error("Cached mirror failed: " + e.getMessage());
				context.setLastWorkingMirror(null); // Clear invalid cache
			}
		}
		
		// Priority 2: Try all other mirrors one by one
		for (URL url : BootstrapConstants.getMirrorList()) {
			if (url.toString().equals(cachedMirror)) {
				continue; // Already tested
			}
			try {
				Log.println("Testing mirror: " + url.getHost());
				long start = System.nanoTime();
				Optional<URL> result = testMirror(url, start, context);
				
				if (result.isPresent()) {
					context.setLastWorkingMirror(url.toString());
					context.put("mirrorUrl", result.get());
					return TaskResult.success("Found working mirror: " + url.getHost());
				}
			} catch (Exception e) {
				Log.error("Mirror " + url.getHost() + " failed: " + e.getMessage());
				continue;
			}
		}
		
		// If no valid mirror found, we can still continue with local cache
		Log.println("No valid mirror found, will try local cache");
		return TaskResult.success("No mirror available, falling back to cache");
	}
	
	private Optional<URL> testMirror(URL url, long start, TaskContext context) throws Exception {
		// Fetch the mirror's server list
		JSONObject jsonObject = URLUtils.getJSONFromURL(url, false).orElse(null);
		if (jsonObject == null || !jsonObject.has("servers")) {
			Log.println("Mirror " + url.getHost() + " returned invalid data");
			return Optional.empty();
		}

		JSONObject servers = jsonObject.getJSONObject("servers");
		
		// First check if cached config host is in the list and test it
		String cachedConfigHost = context.getLastWorkingConfigHost();
		if (cachedConfigHost != null) {
			for (String fileName : servers.keySet()) {
				String urlString = servers.getString(fileName);
				if (urlString.endsWith(".json")) {
					URL configUrl = URLUtils.constantURL(urlString);
					if (configUrl.getHost().equals(cachedConfigHost)) {
						// Test the cached config URL
						if (URLUtils.testConnection(configUrl)) {
							long end = System.nanoTime();
							Log.println("Using cached config: " + configUrl.getHost() + " (response time: " + (end - start) / 1000000L + "ms)");
							return Optional.of(configUrl);
						} else {
							Log.println("Cached config host " + cachedConfigHost + " not responding, trying others...");
							context.setLastWorkingConfigHost(null); // Clear invalid cache
							break;
						}
					}
				}
			}
		}

		// Get the config URL with redundancy (test one by one)
		for (String fileName : servers.keySet()) {
			String urlString = servers.getString(fileName);
			if (urlString.endsWith(".json")) {
				URL configUrl = URLUtils.constantURL(urlString);
				// Test if this config URL is reachable
				if (URLUtils.testConnection(configUrl)) {
					long end = System.nanoTime();
					Log.println("Using config: " + configUrl.getHost() + " (response time: " + (end - start) / 1000000L + "ms)");
					// Cache the config host for future runs
					context.setLastWorkingConfigHost(configUrl.getHost());
					return Optional.of(configUrl);
				} else {
					Log.println("Config URL " + configUrl.getHost() + " not responding, trying next...");
				}
			}
		}
		
		return Optional.empty();
	}
}
