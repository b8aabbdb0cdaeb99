/*
 * End-to-end tests run the Bootstrap main class in child JVMs against a local HTTPS server started
 * from stubs/serve.sh. In-process tests check option parsing and the reading of the options file.
 * Child runs resolve host names through stubs/hosts and trust the truststore in TestSupport.TLS,
 * and their combined output is what the tests mainly check. Helpers start the child, wait for the
 * server's port and copy compiled classes.
 */
package pl.dorrania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.dorrania.bootstrap.TestSupport.closingDialogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.utils.IOUtils;
import pl.dorrania.bootstrap.utils.StringUtils;

/**
 * The program as a user starts it: in a child JVM against the stand-in server from stubs/serve.sh.
 */
class ProgramTest {
    /**
     * A fresh folder per test, used for the served site, the server log, working directories and
     * copied classes.
     */
    @TempDir
    Path temp;

    @Test
    void startsTheLauncherAndUpdatesOnlyWhatIsOutdated() throws Exception {
        // Serves temp/site and logs to server.log; the finally block stops it whatever the
        // outcome.
        Process server = new ProcessBuilder("bash", "stubs/serve.sh", temp.resolve("site").toString())
                .redirectErrorStream(true).redirectOutput(temp.resolve("server.log").toFile()).start();
        try {
            waitForPort(server);
            Path work = temp.resolve("work");
            // First run on an empty work folder: everything is downloaded and unpacked, and the
            // launcher should receive --extra followed by both words after --, in that order.
            String first = run(0, System.getProperty("java.class.path"), "--workDir", work.toString(), "--extra", "--", "hello", "world");
            assertTrue(first.contains("Unpacking sklauncher-fx.jar.xz"), first);
            assertTrue(first.contains("Stand-in launcher: arguments [--extra, hello, world]"), first);
            assertTrue(first.contains("Stand-in launcher: working directory " + work), first);
            assertTrue(first.contains("Stand-in launcher: javafx.application.Platform loads"), first);
            // Exactly three entries are expected in the JavaFX folder after the first run.
            assertEquals(3, new File(work.resolve("sklauncher/javafx").toString()).list().length);
            String log = new String(Files.readAllBytes(work.resolve("sklauncher/sklauncher_logs.txt")), "UTF-8");
            assertTrue(log.startsWith("SKlauncher 3.2.18"), log);
            // The log is expected to record exactly six property reads.
            assertEquals(6, StringUtils.countMatches(log, "System.getProperty('"));
            assertTrue(log.contains("Executing task: File Update"), log);

            // APPEND without CREATE fails unless the first run created this file; one of the two
            // added properties has an empty value.
            Files.write(work.resolve("sklauncher/sklauncher.vmoptions"), "bootstrap.empty=\nbootstrap.test=yes\n".getBytes(), StandardOpenOption.APPEND);
            String second = run(0, System.getProperty("java.class.path"), "--workDir", work.toString());
            // Second run: nothing is outdated, so nothing is downloaded; the appended options
            // become system properties, and with no arguments the launcher gets none.
            assertFalse(second.contains("Downloading"), second);
            assertTrue(second.contains("System.setProperty('bootstrap.empty', '')"), second);
            assertTrue(second.contains("System.setProperty('bootstrap.test', 'yes')"), second);
            assertTrue(second.contains("Stand-in launcher: arguments []"), second);

            // --force makes the update condition true even though the files are current.
            String forced = run(0, System.getProperty("java.class.path"), "--workDir", work.toString(), "--force");
            assertTrue(forced.contains("Condition 'needsUpdate' is true"), forced);
        } finally {
            server.destroy();
        }
    }

    @Test
    void showsAndDeletesAnOptionsFileThatIsNotUtf8() throws Exception {
        // Constructing Bootstrap with --help only prints usage, and leaves an instance for
        // getCurrentInstance to return.
        captureOutput("--help");
        Bootstrap bootstrap = Bootstrap.getCurrentInstance();
        Field launcherDirectory = Bootstrap.class.getDeclaredField("launcherDirectory");
        launcherDirectory.setAccessible(true);
        // Points the instance at the temp folder, so readVMOptions reads the file written next.
        launcherDirectory.set(bootstrap, temp);
        // A lone 0xE9 byte is not valid UTF-8: it must open a three-byte sequence, and a newline
        // follows it instead.
        Path options = Files.write(temp.resolve("sklauncher.vmoptions"), new byte[]{'a', '=', (byte) 0xE9, '\n'});
        Method readVMOptions = Bootstrap.class.getDeclaredMethod("readVMOptions");
        readVMOptions.setAccessible(true);
        List<String> dialogs = new ArrayList<>();

        // readVMOptions opens a dialog, so it runs through closingDialogs, which records the
        // dialog and closes it.
        closingDialogs(dialogs, () -> readVMOptions.invoke(bootstrap));

        // Exactly one dialog, and the unreadable file is deleted.
        assertEquals(1, dialogs.size());
        assertFalse(Files.exists(options));
    }

    @Test
    void refusesToStartFromAFolderEndingWithBang() throws Exception {
        // A class folder nested inside a folder named jar!.
        Path classes = temp.resolve("jar!").resolve("classes");
        copyTree(Paths.get("target", "classes"), classes);
        Path work = temp.resolve("work");
        // The copied classes come first on the class path, so Bootstrap loads from the folder
        // ending with !; -1 because the program waits on its dialog and is stopped after the
        // warning.
        String output = run(-1, classes + File.pathSeparator + System.getProperty("java.class.path"), "--workDir", work.toString());
        assertTrue(output.contains("Due to java limitation, please do not run this jar in a folder ending with !"), output);
        // The program must refuse to start before it creates the working directory.
        assertFalse(Files.exists(work));
    }

    @Test
    void printsTheOptionsForHelpAndParseErrors() {
        String help = captureOutput("--help");
        assertTrue(help.contains("--workDir") && help.contains("Force updating"), help);
        assertFalse(help.contains("'--' followed by your arguments"), help);
        // --workDir without its value is a parse error, and that output adds the note about --
        // that help leaves out.
        String error = captureOutput("--workDir");
        assertTrue(error.contains("--workDir") && error.contains("'--' followed by your arguments"), error);
    }

    private static String captureOutput(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Swapped only while the constructor runs and restored in finally, so a throwing
        // constructor cannot leave System.out redirected; Log's lines are captured too, since Log
        // looks up System.out on each call.
        System.setOut(new PrintStream(buffer));
        try {
            new Bootstrap(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Runs the program and returns its output; an expected exit code of -1 means the program is
     * left waiting on its warning dialog, and is stopped once it has printed the warning.
     */
    private static String run(int exitCode, String classPath, String... args) throws Exception {
        // Uses the same java executable as the test, a hosts file so that host names resolve
        // locally, and the generated truststore so that the server's certificate is accepted.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Djavax.net.ssl.trustStore=" + TestSupport.TLS.resolve("truststore.p12"),
                "-cp", classPath, "pl.dorrania.bootstrap.Bootstrap"));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so one reader sees everything.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Drained on its own thread so a full pipe never stalls the child; ByteArrayOutputStream's
        // methods are synchronized, so the polling reads below see consistent data.
        Thread reader = new Thread(() -> copy(process.getInputStream(), output));
        reader.start();
        if (exitCode < 0) {
            // Polls every 100 ms, for up to 60 seconds, for the warning line before destroying the
            // process.
            for (int i = 0; i < 600 && !output.toString().contains("[WARN]"); i++) Thread.sleep(100);
            process.destroy();
        }
        // In every case the child must end within two minutes.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the program did not end");
        // Joined so that all output is copied before it is returned.
        reader.join();
        // The exit code is checked only for normal runs, with the output as the failure message.
        if (exitCode >= 0) assertEquals(exitCode, process.exitValue(), output.toString());
        return output.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            // An IOException, for example from a stream closed by destroy, just ends the copy and
            // keeps what was read.
            IOUtils.copy(in, out);
        } catch (IOException ignored) {
        }
    }

    private static void waitForPort(Process server) throws Exception {
        // Up to 1200 tries 100 ms apart, about two minutes, stopping early if the server process
        // exits.
        for (int i = 0; i < 1200 && server.isAlive(); i++) {
            // A successful connect to port 443 on loopback means the server is listening.
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each folder before its contents, so folders exist before files are
            // copied into them.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativized through a string, so the path is rebuilt under the target folder.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }
}
