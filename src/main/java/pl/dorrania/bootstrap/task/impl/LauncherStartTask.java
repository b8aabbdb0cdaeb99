/*
 * Starts the downloaded launcher inside the same JVM. After AccessPatcher.patch and
 * JFXInjection.ensureJavafxSupport, it loads the launcher class from the launcher JAR through a
 * new URLClassLoader. It then invokes that class's six-argument constructor with the working
 * directory, no proxy, the remaining command-line arguments and a number built from the bootstrap
 * version. When the constructor returns, it logs non-daemon threads and hides the bootstrap
 * window.
 */
package pl.dorrania.bootstrap.task.impl;

import com.github.zafarkhaja.semver.Version;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.StringUtils;
import pl.dorrania.bootstrap.utils.fx.AccessPatcher;
import pl.dorrania.bootstrap.utils.fx.JFXInjection;

public class LauncherStartTask implements Task {

    private final String[] remainderArgs;

    public LauncherStartTask(String[] remainderArgs) {
        this.remainderArgs = remainderArgs;
    }

    @Override
    public String getName() {
        return "Launcher Start";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        Path launcherJar = context.getLauncherJar();
        // Checked first, so a missing JAR fails before the patch or JavaFX setup runs.
        if (!Files.exists(launcherJar)) return TaskResult.failure("Launcher JAR does not exist");
        try {
            Log.println("Starting launcher initialization...");
            long startTime = System.currentTimeMillis();
            AccessPatcher.patch();
            JFXInjection.ensureJavafxSupport();
            Log.println("JavaFX support ensured in " + (System.currentTimeMillis() - startTime) + "ms");

            // The loader is not closed here: closing a URLClassLoader stops it loading further
            // classes from the JAR, which the launcher created below may still need to do.
            @SuppressWarnings("resource")
            URLClassLoader classLoader = new URLClassLoader(new URL[]{launcherJar.toUri().toURL()});
            Class<?> launcher = classLoader.loadClass("net.minecraft.launcher.Launcher");
            // The parameter types must match the constructor exactly. A mismatch throws
            // NoSuchMethodException, which ends up in the generic failure branch.
            Constructor<?> constructor = launcher.getConstructor(File.class, Proxy.class, PasswordAuthentication.class, String[].class, Integer.class, boolean.class);
            Log.println("Launcher class loaded, invoking constructor...");
            Version version = BootstrapConstants.getVersion();
            // The version number is the three parts joined as text, so 1.2.3 gives 123 and 1.12.0
            // gives 1120. No authentication is passed, and the final flag is false.
            constructor.newInstance(context.getWorkingDirectory().toFile(), Proxy.NO_PROXY, null, remainderArgs, Integer.valueOf(String.format("%d%d%d", version.majorVersion(), version.minorVersion(), version.patchVersion())), false);
            Log.println("Launcher constructor completed in " + (System.currentTimeMillis() - startTime) + "ms");
            // Non-daemon threads are the ones that keep the JVM alive after the bootstrap code
            // finishes, so listing them shows what remains running.
            logActiveThreads();
            context.getUserInterface().hideFrame();
            Log.println("Launcher started successfully, bootstrap UI hidden");
            return TaskResult.success("Launcher started");
        } catch (InvocationTargetException e) {
            AlertUtils.displayRawException("Fatal error", StringUtils.getStackTrace(e));
            return TaskResult.failure("Launcher invocation failed", e);
        } catch (NoClassDefFoundError | Exception e) {
            // Errors are wrapped so they reach the failure result instead of failing the cast
            return TaskResult.failure("Unable to start launcher: " + e.getMessage(), e instanceof Exception ? (Exception) e : new Exception(e));
        }
    }

    private void logActiveThreads() {
        // activeCount is an estimate for the current thread group, while getAllStackTraces covers
        // all live threads, so the two may differ.
        Log.println("Active thread count: " + Thread.activeCount());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isDaemon()) {
                Log.println("Non-daemon thread: " + t.getName() + " (state: " + t.getState() + ")");
            }
        }
    }

    @Override
    public double getWeight() {
        return 0.5;
    }
}
