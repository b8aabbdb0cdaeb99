/*
 * Starts the launcher bootstrap in two phases. The constructor creates three thread pools, parses
 * command-line options, runs host and jar-path checks, creates the working, launcher and library
 * directories, and opens the log and the window. It then copies key=value lines from a VM options
 * file into system properties, and any early return stops before the task chain. initialize runs
 * an asynchronous task chain; on success, a separate thread starts the launcher and later shuts
 * the pools down. The volatile shutdownInProgress flag keeps exceptions that arrive during
 * cancellation from showing an alert and exiting.
 */
package pl.dorrania.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.NonOptionArgumentSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskExecutor;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.task.impl.CleanupTask;
import pl.dorrania.bootstrap.task.impl.ConditionalTask;
import pl.dorrania.bootstrap.task.impl.ConfigurationTask;
import pl.dorrania.bootstrap.task.impl.DependencyTask;
import pl.dorrania.bootstrap.task.impl.FileUpdateTask;
import pl.dorrania.bootstrap.task.impl.FileValidationTask;
import pl.dorrania.bootstrap.task.impl.LauncherStartTask;
import pl.dorrania.bootstrap.task.impl.MirrorDiscoveryTask;
import pl.dorrania.bootstrap.task.impl.PatchTask;
import pl.dorrania.bootstrap.task.impl.VersionCheckTask;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.IOUtils;
import pl.dorrania.bootstrap.utils.OSUtils;

public class Bootstrap {
    /**
     * Assigned first in the constructor, so getCurrentInstance returns this object even when the
     * constructor returns early or throws.
     */
    private static Bootstrap instance;

    private IUserInterface userInterface;

    /**
     * True when --force is given; passed unchanged into TaskContext.
     */
    private boolean forceUpdate;
    /**
     * Non-option arguments, including those after '--', later handed to LauncherStartTask.
     */
    private String[] remainderArgs;

    private Path workingDirectory;
    private Path launcherDirectory;
    private Path librariesDirectory;
    private Path launcherJar;
    private Path launcherData;

    /**
     * Built before option parsing; every pool thread is a daemon, so these pools alone never keep
     * the JVM running.
     */
    private ExecutorService downloadExecutor;
    private ScheduledExecutorService scheduledExecutor;
    private ExecutorService ioExecutor;
    /**
     * Volatile because it is written by whichever thread cancels or shuts down and read in the
     * completion callback and the launcher thread.
     */
    private volatile boolean shutdownInProgress = false;

    /**
     * Written by initialize and read by cancelInitialization, possibly on another thread; null
     * until initialize runs.
     */
    private volatile CompletableFuture<Boolean> initializationFuture;
    private TaskContext taskContext;

    public Bootstrap(String[] args) {
        instance = this;
        // Applied before anything below can open a Swing alert or window.
        SwingUserInterface.setLookAndFeel();
        initializeExecutors();

        OptionParser optionParser = new OptionParser();
        // Unrecognized options are not rejected; jopt-simple treats them as non-option arguments,
        // so they end up in remainderArgs.
        optionParser.allowsUnrecognizedOptions();
        optionParser.accepts("help", "Show help").forHelp();
        optionParser.accepts("force", "Force updating");

        // Defaults to OSUtils.getWorkingDirectory() when --workDir is absent; jopt-simple converts
        // the value to a File.
        ArgumentAcceptingOptionSpec<File> workingDirectoryOption = optionParser.accepts("workDir", "Optional")
                .withRequiredArg().ofType(File.class).defaultsTo(OSUtils.getWorkingDirectory());

        NonOptionArgumentSpec<String> nonOptions = optionParser.nonOptions();

        OptionSet optionSet;

        try {
            try {
                optionSet = optionParser.parse(args);
            } catch (OptionException e) {
                optionParser.printHelpOn(System.out);
                System.out.println("(to pass in arguments to minecraft directly use: '--' followed by your arguments");
                return;
            }

            if (optionSet.has("help")) {
                optionParser.printHelpOn(System.out);
                return;
            }
        } catch (IOException e) {
            // This IOException can only come from printing help to System.out; the stack trace is
            // printed and startup stops.
            e.printStackTrace();
            return;
        }

        if (OSUtils.getOS() == OSUtils.OS.WIN) {
            // chars() yields UTF-16 code units, so any unit of 128 or more, for example 'é' (233),
            // fails the check, while the default "User" passes; only a warning follows and startup
            // continues.
            boolean isAsciiOnly = System.getProperty("user.name", "User").chars().allMatch(c -> c < 128);
            if (!isAsciiOnly) {
                Log.warn(
                        "[!] Your username in Windows contains non-ASCII characters, your name should contain only letters and numbers.\n" +
                                "This may cause problems with starting the game or even the launcher!");
                AlertUtils.displayWarning("Warning",
                        "Your username in Windows contains non-ASCII characters, your name should contain only letters and numbers.\n" +
                                "This may cause problems with starting the game or even the launcher!");
            }
        }

        try {
            // Location of the running jar or class directory, taken from the protection domain's
            // code source.
            File bootstrapJar = new File(
                    Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Matches a directory name ending in '!' inside the path, for example
            // games!/bootstrap.jar on a Unix-like system; startup stops after the warning.
            if (bootstrapJar.getAbsolutePath().contains("!" + File.separator)) {
                Log.warn("Due to java limitation, please do not run this jar in a folder ending with !");
                Log.warn(bootstrapJar.getAbsolutePath());
                AlertUtils.displayWarning("Warning",
                        "Due to java limitation, please do not run this jar in a folder ending with !\n"
                                + bootstrapJar.getAbsolutePath());
                return;
            }
        } catch (URISyntaxException e) {
            // A malformed location URI is only logged, and startup continues without the '!'
            // check.
            Log.error("Failed to get bootstrap jar path", e);
        }

        workingDirectory = optionSet.valueOf(workingDirectoryOption).toPath();

        try {
            // Failing here throws Error rather than showing an alert, which ends the constructor
            // and with it main.
            Files.createDirectories(workingDirectory);
        } catch (IOException e) {
            throw new Error("Unable to create working directory: " + workingDirectory, e);
        }

        // Guards against a path that already exists but is not a directory.
        if (!Files.isDirectory(workingDirectory)) {
            throw new Error("Invalid working directory (not a directory): " + workingDirectory);
        }

        forceUpdate = optionSet.has("force");

        remainderArgs = optionSet.valuesOf(nonOptions).toArray(new String[0]);

        // The launcher jar lives in the working directory itself, while its data file sits inside
        // the launcher directory.
        launcherDirectory = workingDirectory.resolve("sklauncher");
        launcherJar = workingDirectory.resolve("sklauncher-fx.jar");
        launcherData = launcherDirectory.resolve("sklauncher_data.bin");

        try {
            Files.createDirectories(launcherDirectory);
        } catch (IOException e) {
            throw new Error("Unable to create launcher directory: " + launcherDirectory, e);
        }

        if (!Files.isDirectory(launcherDirectory)) {
            throw new Error("Invalid launcher directory (not a directory): " + launcherDirectory);
        }

        // Created after the launcher directory because it is nested inside it.
        librariesDirectory = launcherDirectory.resolve("javafx");
        try {
            Files.createDirectories(librariesDirectory);
        } catch (IOException e) {
            throw new Error("Unable to create libraries directory: " + librariesDirectory, e);
        }

        if (!Files.isDirectory(librariesDirectory)) {
            throw new Error("Invalid libraries directory (not a directory): " + librariesDirectory);
        }

        // The log file is set only here, after its directory exists; the earlier Log calls run
        // before any file is set.
        Path launcherLog = launcherDirectory.resolve("sklauncher_logs.txt");
        Log.setLogFile(launcherLog.toFile());
        // The window opens before the environment lines are logged and before the VM options are
        // read and the tasks run.
        userInterface = selectUserInterface();
        userInterface.initializeFrame();

        Log.println("SKlauncher " + BootstrapConstants.getVersionName());
        // Always formatted with the German locale, whatever the system locale is.
        Log.println(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMAN).format(new Date()));

        String[] properties = {"os.name", "os.version", "os.arch", "java.version", "java.vendor",
                "sun.arch.data.model"};
        for (String property : properties) {
            Log.println("System.getProperty('" + property + "') == '" + System.getProperty(property) + "'");
        }

        // Runs before initialize, so the properties from the options file are set before any task
        // starts.
        readVMOptions();
        initialize();
    }

    public static void main(String[] args) {
        new Bootstrap(args);
    }

    public static Bootstrap getCurrentInstance() {
        return instance;
    }

    /**
     * Recreates the options file from the bundled resource when it is missing. Lines without "="
     * are ignored; for "a=b=c" property a becomes "b=c". If reading fails, the
     * file is deleted so the next start extracts it again.
     */
    private void readVMOptions() {
        Path launcherVMOptions = launcherDirectory.resolve("sklauncher.vmoptions");
        // Also re-extracts when the path exists but is not a regular file.
        if (!Files.exists(launcherVMOptions) || !Files.isRegularFile(launcherVMOptions)) {
            extractVMOptions(launcherVMOptions);
        }

        Log.println("Reading VM options from " + launcherVMOptions);

        // Files.lines decodes as UTF-8 and reads lazily, so a decode error surfaces as
        // UncheckedIOException during forEach, which the catch below also handles.
        try (Stream<String> stream = Files.lines(launcherVMOptions)) {
            stream.filter(line -> line.contains("="))
                    .forEach(line -> {
                        String[] vmOptionSplit = line.split("=", 2);
                        // Neither side is trimmed: the line 'a = b' sets property 'a ' to ' b',
                        // and 'x=' sets x to an empty string.
                        System.setProperty(vmOptionSplit[0], vmOptionSplit[1]);
                        Log.println("System.setProperty('" + vmOptionSplit[0] + "', '" + vmOptionSplit[1] + "')");
                    });
        } catch (IOException | UncheckedIOException e) {
            AlertUtils.displayException("Error", e);
            try {
                // Deletion failures are ignored, since the error has already been shown.
                Files.deleteIfExists(launcherVMOptions);
            } catch (IOException ignored) {
            }
        }
    }

    public void initialize() {
        // Captures the fields set by the constructor, so initialize must run after they are
        // filled; here that is the constructor's last step.
        taskContext = new TaskContext(workingDirectory, launcherDirectory, librariesDirectory,
                launcherJar, launcherData, userInterface, downloadExecutor, ioExecutor, forceUpdate);

        // Tasks are added in this order; the last entry wraps a nested executor of patch, file
        // update and dependency tasks in a ConditionalTask named "needsUpdate".
        TaskExecutor executor = new TaskExecutor(taskContext)
                .addTask(new CleanupTask())
                .addTask(new MirrorDiscoveryTask())
                .addTask(new ConfigurationTask())
                .addTask(new VersionCheckTask())
                .addTask(new FileValidationTask())
                .addTask(new ConditionalTask("needsUpdate",
                        new TaskExecutor(taskContext)
                                .addTask(new PatchTask())
                                .addTask(new FileUpdateTask())
                                .addTask(new DependencyTask())));

        // The stored future is the one returned by whenComplete, so cancelInitialization cancels
        // that stage.
        initializationFuture = executor.executeAsync()
                .whenComplete((success, throwable) -> {
                    // success is null when the chain completed exceptionally, so it is checked
                    // before unboxing.
                    if (success != null && success) {
                        Log.println("Bootstrap tasks completed, starting launcher...");
                        // Non-daemon, unlike every pool thread, so it keeps the JVM running while
                        // the launcher starts even after main has returned.
                        Thread launcherThread = new Thread(() -> {
                            try {
                                LauncherStartTask launcherStartTask = new LauncherStartTask(remainderArgs);
                                TaskResult result = launcherStartTask.execute(taskContext);
                                if (result.isSuccess()) {
                                    Log.println("Launcher started successfully");
                                    Thread.sleep(5000);
                                    shutdownExecutor();
                                } else {
                                    Log.println("Launcher start failed: " + result.getMessage());
                                    if (result.getException() != null) {
                                        AlertUtils.displayException("Failed to start launcher",
                                                result.getMessage(), result.getException());
                                    } else {
                                        AlertUtils.displayError("Failed to start launcher", result.getMessage());
                                    }
                                    // A failed launcher start always ends the process with status
                                    // 1 after the alert.
                                    System.exit(1);
                                }
                            } catch (Exception e) {
                                // When a shutdown is already under way, the exception is not
                                // reported and the pools are shut down; otherwise the process
                                // exits with status 1 after the alert.
                                if (!shutdownInProgress) {
                                    AlertUtils.displayException("Fatal error", e);
                                    System.exit(1);
                                }
                                shutdownExecutor();
                            }
                        }, "SKL-Launcher-Starter");
                        launcherThread.setDaemon(false);
                        launcherThread.start();
                    } else if (throwable != null && !shutdownInProgress) {
                        AlertUtils.displayException("Fatal error", "Bootstrap initialization failed", (Exception) throwable);
                        System.exit(1);
                    } else if (success != null && !success) {
                        System.exit(1);
                    }
                });
    }

    /**
     * Sets the flag first so callbacks triggered by the cancellations below see it, then cancels
     * the context, the stored future and the pools, in that order.
     */
    public void cancelInitialization() {
        shutdownInProgress = true;
        if (taskContext != null) {
            taskContext.cancel();
        }
        if (initializationFuture != null) {
            initializationFuture.cancel(true);
        }
        shutdownExecutor();
    }

    /**
     * Copies the bundled resource over the target; a failure only alerts, so readVMOptions goes on
     * and its read may fail too.
     */
    private void extractVMOptions(Path targetFile) {
        try (InputStream input = Bootstrap.class.getResourceAsStream("/sklauncher.vmoptions");
             OutputStream output = Files.newOutputStream(targetFile)) {
            IOUtils.copy(input, output);
        } catch (IOException e) {
            AlertUtils.displayException("Fatal error", "Updater failed to extract VM options", e);
        }
    }

    private IUserInterface selectUserInterface() {
        return new SwingUserInterface();
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public Path getLauncherDirectory() {
        return launcherDirectory;
    }

    public Path getLibrariesDirectory() {
        return librariesDirectory;
    }

    public IUserInterface getUserInterface() {
        return userInterface;
    }

    /**
     * Download pool size stays between 4 and 8: 2 cores gives max(4, min(4, 8)) = 4, 3 cores gives
     * 6, 16 cores gives 8. The IO pool gets half the cores, at least 2: 3 cores gives 2, 16 gives
     * 8.
     */
    private void initializeExecutors() {
        int coreCount = Runtime.getRuntime().availableProcessors();

        int downloadThreads = Math.max(4, Math.min(coreCount * 2, 8));
        downloadExecutor = Executors.newFixedThreadPool(downloadThreads, r -> {
            Thread t = new Thread(r, "SKL-Download-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY + 1);
            return t;
        });

        scheduledExecutor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "SKL-Scheduled-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });

        int ioThreads = Math.max(2, coreCount / 2);
        ioExecutor = Executors.newFixedThreadPool(ioThreads, r -> {
            Thread t = new Thread(r, "SKL-IO-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Pools are stopped one after another, each taking up to 15 seconds, so a full shutdown can
     * block the caller for about 45 seconds.
     */
    private void shutdownExecutor() {
        shutdownInProgress = true;
        shutdownExecutorService(downloadExecutor, "Download");
        shutdownExecutorService(scheduledExecutor, "Scheduled");
        shutdownExecutorService(ioExecutor, "IO");
    }

    /**
     * The isShutdown check makes repeated calls no-ops, since both the launcher thread and
     * cancelInitialization can reach this.
     */
    private void shutdownExecutorService(ExecutorService executor, String name) {
        if (executor != null && !executor.isShutdown()) {
            Log.println("Shutting down " + name + " executor...");
            executor.shutdown();
            try {
                // Waits 10 seconds for queued and running tasks, then interrupts them with
                // shutdownNow and waits 5 more.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    Log.println("Force shutting down " + name + " executor...");
                    executor.shutdownNow();
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        Log.println("Could not terminate " + name + " executor");
                    }
                }
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, the pool is stopped at once and the
                // interrupt flag is restored for the caller.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
