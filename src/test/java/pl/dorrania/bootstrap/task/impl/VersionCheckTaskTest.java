/*
 * Checks that VersionCheckTask fails with a dialog for a manifest of the wrong format and for a
 * newer version, and that the update's address is opened. check() runs the task on a given config,
 * asserts that it failed, and returns the dialog texts.
 */
package pl.dorrania.bootstrap.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pl.dorrania.bootstrap.TestSupport.closingDialogs;
import static pl.dorrania.bootstrap.TestSupport.context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.task.TaskContext;

class VersionCheckTaskTest {
    @TempDir
    Path work;

    @Test
    void wrongFormatFails() throws Exception {
        assertEquals("[Error: Failed to read version manifest. Please restart or update the launcher.]",
                check(new JSONObject().put("format", 1).put("version", "3.2.18")).toString());
        // Format 2 without a version still gives exactly one dialog.
        assertEquals(1, check(new JSONObject().put("format", 2)).size());
    }

    @Test
    void newerVersionShowsTheUpdateAndOpensItsAddress() throws Exception {
        // BROWSER_LOG names the file where the test environment records opened addresses. It is
        // cleared first, so only this run's address counts.
        Path browserLog = Paths.get(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(browserLog);
        JSONObject update = new JSONObject().put("title", "Update").put("header", "A new version is out")
                .put("url", "https://download.example/bootstrap");

        assertEquals("[Update: A new version is out]", check(new JSONObject().put("format", 2).put("version", "3.2.19").put("update", update)).toString());
        // The address may appear after the task returns. This loop polls up to 100 times at 100
        // ms, about ten seconds, for a non-empty log.
        for (int i = 0; i < 100 && (!Files.exists(browserLog) || Files.size(browserLog) == 0); i++) Thread.sleep(100);
        assertEquals("https://download.example/bootstrap", new String(Files.readAllBytes(browserLog)).trim());
    }

    private List<String> check(JSONObject config) throws Exception {
        TaskContext context = context(work, false);
        context.setConfigData(config);
        List<String> dialogs = new ArrayList<>();
        assertEquals(false, closingDialogs(dialogs, () -> new VersionCheckTask().execute(context)).isSuccess());
        return dialogs;
    }
}
