/*
 * Keeps one shared list of JavaFX jars, built from a Maven root, a version and module names, each
 * entry holding its download URL and its file in the libraries folder. Callers build the list
 * first. areLocalDependenciesValid and getLocalDependencies then check it and download it, the
 * latter reporting to the controller set by setController. ensureJavafxSupport finally appends the
 * jars to the system class loader. Every method that touches the list is synchronized on the
 * class.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.ui.IController;
import pl.dorrania.bootstrap.utils.OSUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

/**
 * Downloads the JavaFX modules for this platform into the libraries folder and puts them on the
 * class path when the runtime has no JavaFX.
 */
public class JFXInjection {
    private static final List<Dependency> dependencies = new ArrayList<>();
    private static IController controller;

    public static synchronized void buildDependencyUrlsList(String maven, String version, List<Object> modules) {
        // Cleared first, so each call replaces the previous list rather than adding to it.
        dependencies.clear();
        // Adds a trailing slash when it is missing, so the path below joins cleanly.
        String root = maven.endsWith("/") ? maven : maven + "/";
        Path librariesDirectory = Bootstrap.getCurrentInstance().getLibrariesDirectory();
        for (Object module : modules) {
            String artifact = "javafx-" + module;
            // For module base and version V on 64-bit Linux this gives javafx-base-V-linux.jar,
            // fetched from the root plus org/openjfx/javafx-base/V/.
            String fileName = artifact + "-" + version + "-" + getClassifier() + ".jar";
            URL url = URLUtils.constantURL(root + "org/openjfx/" + artifact + "/" + version + "/" + fileName);
            // Each module element is taken by its string form.
            dependencies.add(new Dependency(String.valueOf(module), url, librariesDirectory.resolve(fileName)));
        }
    }

    /**
     * OpenJFX's platform name.
     */
    private static String getClassifier() {
        // Uses os.arch as read once at class load.
        boolean arm = RuntimeProperties.OS_ARCH.equals("aarch64") || RuntimeProperties.OS_ARCH.equals("arm64");
        switch (OSUtils.getOS()) {
            case WIN:
                // 64-bit Windows, including a 32-bit JVM running on it, gets win; other Windows
                // gets win-x86.
                return OSUtils.isWindows64Bit() ? "win" : "win-x86";
            case MACOS:
                return arm ? "mac-aarch64" : "mac";
            default:
                // Linux and any unrecognised system take the Linux builds.
                return arm ? "linux-aarch64" : "linux";
        }
    }

    public static synchronized boolean areLocalDependenciesValid() {
        for (Dependency dependency : dependencies) {
            // An empty list counts as valid.
            if (!dependency.isValid()) return false;
        }
        return true;
    }

    public static void setController(IController controller) {
        JFXInjection.controller = controller;
    }

    /**
     * Downloads every listed jar that is not valid; throws when one still is not valid afterwards.
     */
    public static synchronized void getLocalDependencies() {
        for (Dependency dependency : dependencies) {
            if (dependency.isValid()) continue;
            // Runs on the calling thread, with the controller set by setController, or null if
            // none was set.
            new Downloader(controller, dependency.url, dependency.file).run();
            if (!dependency.isValid()) {
                // Stops at the first jar that still fails; later jars are not tried.
                throw new IllegalStateException("Unable to download JavaFX module " + dependency.module);
            }
        }
    }

    /**
     * Adds the local jars to the application class loader, the parent of the launcher's loader,
     * unless JavaFX already loads.
     */
    public static synchronized void ensureJavafxSupport() throws Exception {
        try {
            Class.forName("javafx.application.Platform");
            // JavaFX is already loadable, from the runtime or an earlier call, so nothing is
            // added.
            return;
        } catch (ClassNotFoundException ignored) {
        }
        // Nothing to add before the list is built.
        if (dependencies.isEmpty()) return;
        // Java 8's application class loader is a URLClassLoader; later ones take a path.
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        boolean urlLoader = loader instanceof URLClassLoader;
        // The second branch's method is JDK-internal; from Java 16 on, setAccessible below needs
        // its package opened to this code, as AccessPatcher.patch does.
        Method add = urlLoader ? URLClassLoader.class.getDeclaredMethod("addURL", URL.class)
                : loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
        add.setAccessible(true);
        for (Dependency dependency : dependencies) {
            // Java 8's loader takes the URL form, the later loader a plain path string.
            add.invoke(loader, urlLoader ? dependency.file.toUri().toURL() : dependency.file.toString());
            Log.println("Added " + dependency.file.getFileName() + " to the class path");
        }
    }

    /**
     * One entry of the list: module name for messages, remote URL and local jar path.
     */
    private static class Dependency {
        private final String module;
        private final URL url;
        private final Path file;

        Dependency(String module, URL url, Path file) {
            this.module = module;
            this.url = url;
            this.file = file;
        }

        /**
         * The jar is there and opens as a jar.
         */
        boolean isValid() {
            if (!Files.isRegularFile(file)) return false;
            // Opening the file as a jar reads its central directory, so a truncated or non-zip
            // file fails here.
            try (JarFile ignored = new JarFile(file.toFile())) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
