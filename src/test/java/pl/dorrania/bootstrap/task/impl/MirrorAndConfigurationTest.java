/*
 * Tests MirrorDiscoveryTask, which reads a servers list from the last working mirror and stores an
 * answering config address as "mirrorUrl". Also tests ConfigurationTask, which loads the
 * configuration from that address and keeps a cache in the launcher data file for offline starts.
 * Servers lists and configs are written into the local site and reached through url(). The cache
 * is JSON text, MIME Base64-encoded and then byte-reversed. writeCache() produces this format, and
 * the caching test decodes it in the opposite order.
 */
package pl.dorrania.bootstrap.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.dorrania.bootstrap.TestSupport.context;
import static pl.dorrania.bootstrap.TestSupport.site;
import static pl.dorrania.bootstrap.TestSupport.url;
import static pl.dorrania.bootstrap.TestSupport.write;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.StringUtils;

class MirrorAndConfigurationTest {
    @TempDir
    Path work;

    @Test
    void cachedMirrorGivesTheFirstAnsweringConfigAddress() throws Exception {
        write(site().resolve("config.json"), "{\"format\": 2, \"version\": \"3.2.18\"}");
        write(site().resolve("servers.json"), new JSONObject().put("servers", new JSONObject()
                .put("missing", url("/missing.json")).put("text", url("/config.txt")).put("main", url("/config.json"))).toString());
        TaskContext context = context(work, false);
        context.setLastWorkingMirror(url("/servers.json"));

        TaskResult result = new MirrorDiscoveryTask().execute(context);

        // The message names the host of the chosen config address, and that host also becomes the
        // cached config host.
        assertEquals("Using cached mirror: localhost", result.getMessage());
        assertEquals(new URL(url("/config.json")), context.get("mirrorUrl").get());
        assertEquals("localhost", context.getLastWorkingConfigHost());
    }

    @Test
    void cachedConfigHostIsTriedFirstAndDroppedWhenSilent() throws Exception {
        String viaAddress = url("/config.json").replace("localhost", "127.0.0.1");
        write(site().resolve("config.json"), "{}");
        write(site().resolve("hosts.json"), new JSONObject().put("servers", new JSONObject()
                .put("a", viaAddress).put("b", url("/config.json"))).toString());
        TaskContext context = context(work, false);
        context.setLastWorkingMirror(url("/hosts.json"));
        context.setLastWorkingConfigHost("127.0.0.1");
        new MirrorDiscoveryTask().execute(context);
        assertEquals(new URL(viaAddress), context.get("mirrorUrl").get());

        write(site().resolve("silent.json"), new JSONObject().put("servers", new JSONObject()
                .put("a", viaAddress.replace("config", "gone")).put("b", url("/config.json"))).toString());
        // A fresh context, so the first run's stored mirrorUrl cannot satisfy the assertions.
        context = context(work, false);
        context.setLastWorkingMirror(url("/silent.json"));
        context.setLastWorkingConfigHost("127.0.0.1");
        new MirrorDiscoveryTask().execute(context);
        assertEquals(new URL(url("/config.json")), context.get("mirrorUrl").get());
        assertEquals("localhost", context.getLastWorkingConfigHost());
    }

    @Test
    void invalidMirrorDataFallsThroughToTheBuiltInList() throws Exception {
        // JSON without a "servers" object, so the cached mirror gives no usable list.
        write(site().resolve("invalid.json"), "{\"mirrors\": []}");
        TaskContext context = context(work, false);
        context.setLastWorkingMirror(url("/invalid.json"));

        TaskResult result = new MirrorDiscoveryTask().execute(context);

        // The built-in mirrors do not resolve inside the tests.
        assertTrue(result.isSuccess());
        assertFalse(context.get("mirrorUrl").isPresent());
        // The unusable cached mirror is cleared, while the task still reports success with no
        // mirrorUrl.
        assertNull(context.getLastWorkingMirror());
    }

    @Test
    void remoteConfigurationIsCachedAndReadBackOffline() throws Exception {
        write(site().resolve("config.json"), "{\"format\": 2, \"version\": \"3.2.18\"}");
        TaskContext online = context(work, false);
        // Setting mirrorUrl directly skips discovery. The mirror and host set here are what the
        // cache should store.
        online.put("mirrorUrl", new URL(url("/config.json")));
        online.setLastWorkingMirror(url("/servers.json"));
        online.setLastWorkingConfigHost("localhost");
        assertTrue(new ConfigurationTask().execute(online).isSuccess());

        byte[] cache = Files.readAllBytes(online.getLauncherData());
        // Undoes the cache encoding: reverse the bytes, MIME-decode them, then parse the result as
        // JSON.
        JSONObject cached = new JSONObject(StringUtils.getString(Base64.getMimeDecoder().decode(StringUtils.reverseBytes(cache))));
        assertEquals(url("/servers.json"), cached.getString("lastWorkingMirror"));
        assertTrue(cached.has("timestamp"));

        // A context without mirrorUrl reads the same launcher data file and restores the
        // configuration, the mirror and the config host from it.
        TaskContext offline = context(work, false);
        TaskResult result = new ConfigurationTask().execute(offline);
        assertEquals("Configuration loaded from cache", result.getMessage());
        assertEquals(2, offline.getConfigData().getInt("format"));
        assertEquals(url("/servers.json"), offline.getLastWorkingMirror());
        assertEquals("localhost", offline.getLastWorkingConfigHost());

        TaskContext failing = context(work, false);
        // This address finds no file, and the task fails even though a valid cache is on disk from
        // above. A failed fetch does not fall back to the cache.
        failing.put("mirrorUrl", new URL(url("/gone.json")));
        assertEquals("Failed to read remote configuration", new ConfigurationTask().execute(failing).getMessage());
    }

    @Test
    void outdatedOrInvalidCacheIsDeletedAndTheTaskFails() throws Exception {
        TaskContext context = context(work, false);
        Path cache = context.getLauncherData();
        long now = System.currentTimeMillis() / 1000L;
        // There is no cache file yet, and no mirrorUrl, so the task fails.
        assertFalse(new ConfigurationTask().execute(context).isSuccess());

        writeCache(cache, new JSONObject().put("format", 2));
        // 15 * 86400 s is 15 days. This cache has no timestamp and its file is dated 15 days back,
        // and it is rejected and deleted.
        Files.setLastModifiedTime(cache, FileTime.fromMillis((now - 15 * 86400L) * 1000L));
        assertFalse(new ConfigurationTask().execute(context).isSuccess());
        assertFalse(Files.exists(cache));

        // A timestamp 15 days old rejects the cache even though the file was just written.
        writeCache(cache, new JSONObject().put("timestamp", now - 15 * 86400L));
        assertFalse(new ConfigurationTask().execute(context).isSuccess());
        assertFalse(Files.exists(cache));

        // A valid encoding of text that is not JSON.
        Files.write(cache, StringUtils.reverseBytes(Base64.getMimeEncoder().encode(StringUtils.getBytes("not json"))));
        assertFalse(new ConfigurationTask().execute(context).isSuccess());
        assertFalse(Files.exists(cache));

        // No timestamp but a file written just now, so the cache is accepted. Its mirror entry,
        // cached 25 * 3600 s = 25 hours ago, is dropped, leaving no last working mirror.
        writeCache(cache, new JSONObject().put("lastWorkingMirror", "https://old.example/servers.json")
                .put("mirrorCacheTime", now - 25 * 3600L));
        assertTrue(new ConfigurationTask().execute(context).isSuccess());
        assertNull(context.getLastWorkingMirror());
    }

    private static void writeCache(Path cache, JSONObject json) throws Exception {
        Files.write(cache, StringUtils.reverseBytes(Base64.getMimeEncoder().encode(StringUtils.getBytes(json.toString()))));
    }
}
