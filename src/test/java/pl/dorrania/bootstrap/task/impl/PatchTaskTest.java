/*
 * Tests PatchTask, which looks up the launcher jar's SHA-1 in the configuration's "patches" map,
 * downloads the listed BPS patch from the mirror and applies it. The nested Patch class writes BPS
 * patches byte by byte, so the tests control every value, including the checksums.
 * contextWithPatches() puts ORIGINAL in place as the jar. The tests check a chain of two patches,
 * and check that a bad or missing patch leaves the jar unchanged with one dialog.
 */
package pl.dorrania.bootstrap.task.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.dorrania.bootstrap.TestSupport.closingDialogs;
import static pl.dorrania.bootstrap.TestSupport.context;
import static pl.dorrania.bootstrap.TestSupport.site;
import static pl.dorrania.bootstrap.TestSupport.url;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.Checksum;

class PatchTaskTest {
    private static final byte[] ORIGINAL = "0123456789ABCDEFGHIJ".getBytes();
    private static final byte[] PATCHED = "0123xyzABCDEEEEE345".getBytes();
    private static final byte[] PATCHED_TWICE = "patched twice".getBytes();

    @TempDir
    Path work;

    @Test
    void launcherIsPatchedWhileItsChecksumHasAPatch() throws Exception {
        // SourceRead 4, TargetRead "xyz", SourceCopy +10, TargetCopy +11 (overlapping), SourceCopy -12.
        Patch first = new Patch(ORIGINAL.length, PATCHED.length).action(0, 4).action(1, 3).bytes("xyz".getBytes())
                .action(2, 5).signed(10).action(3, 4).signed(11).action(2, 3).signed(-12);
        // SourceCopy +10 reads from source offset 10, giving "ABCDE", and moves the source cursor
        // to 15, so -12 later returns it to 3 for "345". TargetCopy +11 starts on the 'E' at
        // target offset 11 and repeats it into output offsets 12 to 15. The second patch is a
        // single TargetRead carrying the whole new content.
        Patch second = new Patch(PATCHED.length, PATCHED_TWICE.length).action(1, PATCHED_TWICE.length).bytes(PATCHED_TWICE);
        Files.write(site().resolve("first.bps"), first.finish(ORIGINAL, PATCHED, 0));
        Files.write(site().resolve("second.bps"), second.finish(PATCHED, PATCHED_TWICE, 0));
        // Keys are SHA-1s of jar contents. ORIGINAL leads to first.bps, whose result PATCHED leads
        // to second.bps. PATCHED_TWICE has no entry, so the chain ends after two patches.
        TaskContext context = contextWithPatches(new JSONObject()
                .put(sha1(ORIGINAL), new JSONObject().put("path", "/first.bps").put("algo", 0))
                .put(sha1(PATCHED), new JSONObject().put("path", "/second.bps")));

        TaskResult result = new PatchTask().execute(context);

        assertEquals("Applied 2 patch(es)", result.getMessage());
        assertArrayEquals(PATCHED_TWICE, Files.readAllBytes(context.getLauncherJar()));
    }

    @Test
    void patchWithAWrongChecksumLeavesTheLauncherAsItWas() throws Exception {
        // An identity patch whose target CRC is raised by one, so the patched bytes fail their
        // checksum.
        Patch patch = new Patch(ORIGINAL.length, ORIGINAL.length).action(0, ORIGINAL.length);
        Files.write(site().resolve("broken.bps"), patch.finish(ORIGINAL, ORIGINAL, 1));
        TaskContext context = contextWithPatches(new JSONObject()
                .put(sha1(ORIGINAL), new JSONObject().put("path", "/broken.bps")));
        List<String> dialogs = new ArrayList<>();

        TaskResult result = closingDialogs(dialogs, () -> new PatchTask().execute(context));

        assertEquals("Failed to apply patch", result.getMessage());
        assertEquals(1, dialogs.size());
        assertArrayEquals(ORIGINAL, Files.readAllBytes(context.getLauncherJar()));
    }

    @Test
    void patchThatCannotBeDownloadedFailsTheTask() throws Exception {
        TaskContext context = contextWithPatches(new JSONObject()
                .put(sha1(ORIGINAL), new JSONObject().put("path", "/missing.bps")));
        List<String> dialogs = new ArrayList<>();

        // A download that hangs fails the test after 30 seconds instead of blocking it.
        TaskResult result = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> closingDialogs(dialogs, () -> new PatchTask().execute(context)));

        assertEquals("Failed to apply patch", result.getMessage());
        assertEquals(1, dialogs.size());
        assertArrayEquals(ORIGINAL, Files.readAllBytes(context.getLauncherJar()));
    }

    /**
     * The jar starts as ORIGINAL, and the mirror points at the local site that serves the .bps
     * files.
     */
    private TaskContext contextWithPatches(JSONObject patches) throws Exception {
        TaskContext context = context(work, false);
        Files.write(context.getLauncherJar(), ORIGINAL);
        context.setLastWorkingMirror(url("/servers.json"));
        context.setConfigData(new JSONObject().put("patches", patches));
        return context;
    }

    /**
     * Checksum.sha1 takes a path, so the bytes go through a temporary file in work.
     */
    private String sha1(byte[] data) throws Exception {
        Path file = Files.write(Files.createTempFile(work, "data", ".bin"), data);
        return Checksum.sha1(file);
    }

    /**
     * Writes a patch in the beat format.
     */
    private static class Patch {
        /**
         * Header, actions and footer bytes accumulate here in the order finish() expects.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Patch(int sourceSize, int targetSize) {
            // Header: magic, source size, target size, then a zero metadata length.
            bytes("BPS1".getBytes()).number(sourceSize).number(targetSize).number(0);
        }

        /**
         * Variable-length number with seven bits per byte, least significant first, where the high
         * bit marks the last byte. Subtracting 1 after each continuation byte matches a reader
         * that adds the shift. For 200, the first byte is 72 and the value drops to 1 and then 0,
         * so the last byte is 0x80; reading back gives 72 + 128 = 200.
         */
        Patch number(long value) {
            while (true) {
                int low = (int) (value & 0x7f);
                value >>= 7;
                if (value == 0) {
                    out.write(0x80 | low);
                    return this;
                }
                out.write(low);
                value--;
            }
        }

        /**
         * Command goes in the low two bits and length minus one above them, so action(1, 3)
         * encodes 9.
         */
        Patch action(int command, int length) {
            return number(((long) (length - 1) << 2) | command);
        }

        /**
         * Sign goes in the low bit and distance above it, so -12 encodes 25 and +10 encodes 20.
         */
        Patch signed(long offset) {
            return number(Math.abs(offset) << 1 | (offset < 0 ? 1 : 0));
        }

        Patch bytes(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        /**
         * The three checksums; damage is added to the target's.
         */
        byte[] finish(byte[] source, byte[] target, int damage) {
            crc(source, 0);
            crc(target, damage);
            // The patch CRC covers everything written so far, including the two CRCs just added,
            // and is then appended itself.
            crc(out.toByteArray(), 0);
            return out.toByteArray();
        }

        private void crc(byte[] data, int damage) {
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            long value = crc.getValue() + damage;
            // Writes four bytes, least significant first. write() keeps only the low eight bits of
            // each shifted value.
            for (int i = 0; i < 4; i++) out.write((int) (value >> (8 * i)));
        }
    }
}
