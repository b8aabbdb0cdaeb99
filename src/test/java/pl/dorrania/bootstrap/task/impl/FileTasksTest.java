/*
 * Exercises the file tasks against a temporary work directory: CleanupTask removing leftover
 * files, FileValidationTask setting the "needsUpdate" flag from SHA-1 checksums, ConditionalTask
 * running a nested executor on that flag, and FileUpdateTask downloading the files listed in the
 * configuration. Contexts come from TestSupport.context(work, force). Files to download are first
 * written into the local site directory and then referenced by root paths, and entry() takes their
 * expected SHA-1 from those site files. Each test builds its own context.
 */
package pl.dorrania.bootstrap.task.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.dorrania.bootstrap.TestSupport.closingDialogs;
import static pl.dorrania.bootstrap.TestSupport.context;
import static pl.dorrania.bootstrap.TestSupport.site;
import static pl.dorrania.bootstrap.TestSupport.url;
import static pl.dorrania.bootstrap.TestSupport.write;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskExecutor;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.Checksum;

class FileTasksTest {
    @TempDir
    Path work;

    @Test
    void cleanupDeletesLegacyFilesAndBothPatterns() throws Exception {
        TaskContext context = context(work, false);
        Path launcher = context.getLauncherDirectory();
        // download.tmp and patch-abc.bin each appear in both lists, but in different directories.
        // download.tmp must go from work and stay in the launcher directory, and patch-abc.bin the
        // other way round, so each pattern applies only in its own directory. The five deleted
        // paths match the count in the message.
        Path[] deleted = {work.resolve("sklauncher.jar"), launcher.resolve("launcher.pack.lzma"),
                launcher.resolve("sklauncher.data"), work.resolve("download.tmp"), launcher.resolve("patch-abc.bin")};
        Path[] kept = {work.resolve("notes.txt"), launcher.resolve("download.tmp"), work.resolve("patch-abc.bin")};
        for (Path file : deleted) write(file, "x");
        for (Path file : kept) write(file, "x");

        assertEquals("Cleaned up 5 files", new CleanupTask().execute(context).getMessage());
        for (Path file : deleted) assertFalse(Files.exists(file), file.toString());
        for (Path file : kept) assertTrue(Files.exists(file), file.toString());
    }

    @Test
    void validationComparesChecksumsAndHonoursForce() throws Exception {
        // Four cases are checked. A matching checksum without force gives false, and force gives
        // true despite the match. A mismatched "0000" gives true. A deleted file gives true even
        // with the right checksum.
        Path jar = write(work.resolve("sklauncher-fx.jar"), "launcher");
        String sha1 = Checksum.sha1(jar);
        assertEquals(false, validate(false, sha1));
        assertEquals(true, validate(true, sha1));
        assertEquals(true, validate(false, "0000"));
        Files.delete(jar);
        assertEquals(true, validate(false, sha1));
    }

    private Object validate(boolean force, String sha1) throws Exception {
        TaskContext context = context(work, force);
        // Only files.<name>.downloads.raw.sha1 is set, and no download path is given.
        context.setConfigData(new JSONObject().put("files", new JSONObject().put("sklauncher-fx.jar",
                new JSONObject().put("downloads", new JSONObject().put("raw", new JSONObject().put("sha1", sha1))))));
        new FileValidationTask().execute(context);
        // get() on the Optional throws if the key is absent, so every case also checks that
        // validation sets the flag.
        return context.get("needsUpdate").get();
    }

    @Test
    void conditionalRunsItsTasksOnlyWhenNeeded() throws Exception {
        TaskContext context = context(work, false);
        List<String> ran = new ArrayList<>();
        ConditionalTask conditional = new ConditionalTask("needsUpdate", new TaskExecutor(context).addTask(new Task() {
            public String getName() {
                return "Nested";
            }

            public TaskResult execute(TaskContext c) {
                ran.add(getName());
                return TaskResult.success(null);
            }
        }));
        // With no "needsUpdate" key at all, the nested executor is skipped.
        assertEquals("Conditional tasks skipped", conditional.execute(context).getMessage());
        // A false flag must not run the nested task either. ran stays empty until the flag is
        // true.
        context.put("needsUpdate", false);
        conditional.execute(context);
        assertTrue(ran.isEmpty());
        context.put("needsUpdate", true);
        assertEquals("Conditional tasks completed", conditional.execute(context).getMessage());
        // The nested task ran exactly once, in the true case only.
        assertEquals(1, ran.size());
    }

    @Test
    void updateDownloadsPlainAndXzFiles() throws Exception {
        byte[] plain = "plain file".getBytes();
        byte[] packed = "packed launcher".getBytes();
        Files.write(site().resolve("plain.bin"), plain);
        Files.write(site().resolve("packed.bin"), packed);
        // Both a plain and an XZ-compressed copy of the packed file sit on the site, so entry()
        // can checksum each. plain.bin gets only a raw entry.
        try (OutputStream out = new XZOutputStream(Files.newOutputStream(site().resolve("packed.bin.xz")), new LZMA2Options())) {
            out.write(packed);
        }
        TaskContext context = context(work, false);
        // The entries' root paths are requested from the same local site as this mirror address.
        context.setLastWorkingMirror(url("/servers.json"));
        context.setConfigData(new JSONObject().put("files", new JSONObject()
                .put("plain.bin", entry("/plain.bin", null))
                .put("sklauncher-fx.jar", entry("/packed.bin", "/packed.bin.xz"))));

        assertTrue(new FileUpdateTask().execute(context).isSuccess());
        assertArrayEquals(plain, Files.readAllBytes(work.resolve("plain.bin")));
        assertArrayEquals(packed, Files.readAllBytes(work.resolve("sklauncher-fx.jar")));
        // The downloaded .xz file is not left behind in the launcher directory.
        assertFalse(Files.exists(context.getLauncherDirectory().resolve("sklauncher-fx.jar.xz")));
    }

    @Test
    void updateRefusesWrongHashesAndEscapingKeys() throws Exception {
        write(site().resolve("plain.bin"), "plain file");
        TaskContext context = context(work, false);
        JSONObject wrong = entry("/plain.bin", null);
        // The checksum is replaced after entry() computed the real one, so the downloaded bytes
        // cannot match it.
        wrong.getJSONObject("downloads").getJSONObject("raw").put("sha1", "0000");
        context.setConfigData(new JSONObject().put("files", new JSONObject()
                .put("wrong.bin", wrong).put("../escaped.bin", entry("/plain.bin", null))));
        context.setLastWorkingMirror(url("/servers.json"));
        List<String> dialogs = new ArrayList<>();

        TaskResult result = closingDialogs(dialogs, () -> new FileUpdateTask().execute(context));

        assertEquals("Some files failed to download", result.getMessage());
        // Both bad entries together produce a single critical dialog.
        assertEquals("[Critical Error: Some files failed to download or verify]", dialogs.toString());
        assertFalse(Files.exists(work.resolve("wrong.bin")));
        assertFalse(Files.exists(work.resolveSibling("escaped.bin")));
    }

    /**
     * Dropping the leading slash resolves the path inside the site directory. The site file must
     * already exist, since its SHA-1 is read at this point. The xz copy is listed under "lzma" and
     * the plain one under "raw".
     */
    private static JSONObject entry(String path, String xzPath) throws Exception {
        JSONObject downloads = new JSONObject().put("raw", new JSONObject().put("path", path)
                .put("sha1", Checksum.sha1(site().resolve(path.substring(1)))));
        if (xzPath != null) {
            downloads.put("lzma", new JSONObject().put("path", xzPath)
                    .put("sha1", Checksum.sha1(site().resolve(xzPath.substring(1)))));
        }
        return new JSONObject().put("downloads", downloads);
    }
}
