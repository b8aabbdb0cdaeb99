/*
 * Checks how TaskExecutor runs tasks and reports progress, and how Downloader reports a transfer.
 * Every controller call is recorded into the shared events list: status texts, progress values as
 * strings, and "start"/"end". The context's only working part is a user interface that hands out
 * this recording controller. Tasks built by task() also append their own name to events when they
 * run, so the list shows executor steps and task bodies in the order they happened.
 */
package pl.dorrania.bootstrap.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.dorrania.bootstrap.TestSupport.closingDialogs;
import static pl.dorrania.bootstrap.TestSupport.site;
import static pl.dorrania.bootstrap.TestSupport.url;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.IUserInterface;
import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.ui.IController;

class TaskExecutorTest {
    @TempDir
    Path work;

    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty list.
     * Assertions either compare its whole content or search it for a task name.
     */
    private final List<String> events = new ArrayList<>();
    private final IController controller = new IController() {
        public void setProgressStatus(String status) {
            events.add(status);
        }

        public void setProgress(double percent) {
            events.add(String.valueOf(percent));
        }

        public void startProgress() {
            events.add("start");
        }

        public void endProgress() {
            events.add("end");
        }
    };
    /**
     * Only the user interface is supplied here, and it returns the recording controller.
     */
    private final TaskContext context = new TaskContext(null, null, null, null, null, new IUserInterface() {
        public void initializeFrame() {
        }

        public void hideFrame() {
        }

        public IController getController() {
            return controller;
        }
    }, null, null, false);

    @Test
    void progressFollowsTheTaskWeights() {
        TaskExecutor executor = new TaskExecutor(context).addTask(task("A", 1, c -> true))
                .addTask(task("B", 2, c -> true)).addTask(task("C", 1, c -> true));

        assertTrue(executor.execute());
        // Weights 1, 2 and 1 sum to 4, so progress is 1/4 = 0.25 after A, (1+2)/4 = 0.75 after B
        // and 1.0 after C. For each task the list shows its status, the progress so far, its
        // body's own entry, a "Completed" status and the new progress.
        assertEquals("[start, A, 0.0, A, Completed: A, 0.25, B, 0.25, B, Completed: B, 0.75, C, 0.75, C, Completed: C, 1.0, "
                + "All tasks completed, 1.0, end]", events.toString());
    }

    @Test
    void firstFailureStopsTheRunWithAnErrorDialog() throws Exception {
        TaskExecutor executor = new TaskExecutor(context).addTask(task("A", 1, c -> true))
                .addTask(task("B", 1, c -> false)).addTask(task("C", 1, c -> true));
        List<String> dialogs = new ArrayList<>();

        // B's message "B failed", produced by task(), appears inside the single dialog text, and
        // the run returns false.
        assertFalse(closingDialogs(dialogs, executor::execute));
        assertEquals("[Task failed: B: B failed]", dialogs.toString());
        // C would be recorded both by its status and by its body, so its absence shows the run
        // stopped at B.
        assertFalse(events.contains("C"));
    }

    @Test
    void cancellingStopsTheTasksThatFollow() {
        // A cancels through the context yet reports success, so the false result comes from the
        // cancellation alone.
        TaskExecutor executor = new TaskExecutor(context).addTask(task("A", 1, c -> {
            c.cancel();
            return true;
        })).addTask(task("B", 1, c -> true));

        assertFalse(executor.execute());
        assertFalse(events.contains("B"));
    }

    @Test
    void downloadReportsItsProgress() throws Exception {
        // 1 MiB of zeros served from the local test site. It is large enough that the download
        // produces more than ten controller events.
        byte[] data = new byte[1 << 20];
        Files.write(site().resolve("large.bin"), data);
        Path target = work.resolve("large.bin");

        new Downloader(controller, new URL(url("/large.bin")), target).run();

        assertArrayEquals(data, Files.readAllBytes(target));
        assertEquals("start", events.get(0));
        // The second-to-last event is the last progress value before "end". It only needs to
        // exceed 0.95.
        assertTrue(Double.parseDouble(events.get(events.size() - 2)) > 0.95);
        assertEquals("end", events.get(events.size() - 1));
        assertTrue(events.size() > 10, events.toString());

        // For a missing file, run() returns without throwing and leaves no target file behind.
        new Downloader(controller, new URL(url("/missing.bin")), work.resolve("missing.bin")).run();
        assertFalse(Files.exists(work.resolve("missing.bin")));
    }

    /**
     * Builds a task whose body decides success. A false result gives the failure message "<name>
     * failed", which the failure test expects in its dialog.
     */
    private Task task(String name, double weight, Function<TaskContext, Boolean> body) {
        return new Task() {
            public String getName() {
                return name;
            }

            public TaskResult execute(TaskContext c) {
                events.add(name);
                return body.apply(c) ? TaskResult.success(name + " done") : TaskResult.failure(name + " failed");
            }

            public double getWeight() {
                return weight;
            }
        };
    }
}
