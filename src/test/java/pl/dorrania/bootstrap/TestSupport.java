/*
 * Lazily starts one StubServer on a free port, serving a temp folder over TLS, and makes later
 * HttpsURLConnections use its socket factory. It also builds TaskContexts around a single shared
 * SwingUserInterface and a daemon pool. It runs calls on a side thread while closing every dialog
 * they show. All state is static and shared by every test in the JVM.
 */
package pl.dorrania.bootstrap;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.utils.StringUtils;
import stub.StubServer;

/**
 * Shared pieces of the tests: the stand-in server on a free port, a task context with the real
 * Swing interface, and closing the modal dialogs that a task opens.
 */
public class TestSupport {
    public static final Path TLS = Paths.get("target", "stub-tls");
    /**
     * Four daemon threads, so unfinished tasks never keep the test JVM alive; the same pool is
     * passed twice to each context.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static SwingUserInterface userInterface;
    private static StubServer server;
    private static Path site;

    /**
     * The served folder; the server's address is {@link #url}.
     */
    public static synchronized Path site() throws Exception {
        // Started once; later calls return the same folder.
        if (server == null) {
            site = Files.createTempDirectory("site").toRealPath();
            // Port 0 lets the system pick a free port, which url reads back.
            server = new StubServer(site, 0, TLS);
            HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.context(TLS, false).getSocketFactory());
        }
        return site;
    }

    public static String url(String path) throws Exception {
        // Makes sure the server runs before its port is read.
        site();
        return "https://localhost:" + server.getPort() + path;
    }

    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Writes UTF-8 text, replacing any existing file.
        return Files.write(file, StringUtils.getBytes(text));
    }

    public static synchronized TaskContext context(Path work, boolean force) throws Exception {
        // One window for all contexts, created on first use.
        if (userInterface == null) {
            userInterface = new SwingUserInterface();
            userInterface.initializeFrame();
        }
        // Creates the launcher folder and its javafx subfolder if missing; the jar and data file
        // paths are only named, not created.
        Path launcher = Files.createDirectories(work.resolve("sklauncher"));
        return new TaskContext(work, launcher, Files.createDirectories(launcher.resolve("javafx")),
                work.resolve("sklauncher-fx.jar"), launcher.resolve("sklauncher_data.bin"), userInterface,
                POOL, POOL, force);
    }

    /**
     * Runs the call, closing every dialog that it opens; the titles and texts land in dialogs.
     */
    public static <T> T closingDialogs(List<String> dialogs, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The call runs on its own thread because a modal dialog blocks the thread that opens it.
        new Thread(task).start();
        while (!task.isDone()) {
            for (Window window : Window.getWindows()) {
                // Each showing dialog is assumed to hold a JOptionPane as its first component; its
                // title and message are recorded before it is disposed.
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    dialogs.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
                    window.dispose();
                }
            }
            // Polls every 50 ms until the call finishes.
            Thread.sleep(50);
        }
        // A failure of the call is rethrown wrapped in ExecutionException.
        return task.get();
    }

    public static <T> T closingDialogs(Callable<T> call) throws Exception {
        // For callers that do not need the dialog texts.
        return closingDialogs(new ArrayList<>(), call);
    }
}
