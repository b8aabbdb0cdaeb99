/*
 * Classifies the operating system from os.name and builds per-system answers on that result: the
 * game's data folder, whether Windows is 64-bit, and how to open a link. openLink tries
 * java.awt.Desktop first and falls back to the system's own open command.
 */
package pl.dorrania.bootstrap.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import pl.dorrania.bootstrap.Log;

public class OSUtils {

    public enum OS {
        WIN, MACOS, LINUX, OTHER
    }

    public static OS getOS() {
        // Lower-cased with the root locale, so the matches below do not depend on the user's
        // language settings.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WIN;
        if (name.contains("mac")) return OS.MACOS;
        // Anything else is OTHER, which getWorkingDirectory and the default branches treat like
        // Linux.
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.OTHER;
    }

    /**
     * The game's usual data folder, the default working directory.
     */
    public static File getWorkingDirectory() {
        String home = System.getProperty("user.home", ".");
        switch (getOS()) {
            case WIN:
                // Without APPDATA, the folder goes under the home directory instead.
                String appData = System.getenv("APPDATA");
                return new File(appData != null ? appData : home, ".minecraft");
            case MACOS:
                return new File(home, "Library/Application Support/minecraft");
            default:
                return new File(home, ".minecraft");
        }
    }

    public static boolean isWindows64Bit() {
        // True for a 64-bit JVM, or for a 32-bit JVM on 64-bit Windows, where that variable is
        // set; the answer only means something on Windows.
        return System.getProperty("os.arch", "").contains("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }

    /**
     * Opens the address in the user's browser; failures are only logged.
     */
    public static void openLink(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                // Returns only after a successful browse; an unsupported desktop or a thrown error
                // falls through to the command below.
                return;
            }
        } catch (Exception e) {
            Log.error("Unable to browse " + uri + ": " + e.getMessage());
        }
        try {
            // explorer on Windows, open on macOS and xdg-open elsewhere; the command's exit status
            // is not checked.
            String opener = getOS() == OS.WIN ? "explorer" : getOS() == OS.MACOS ? "open" : "xdg-open";
            new ProcessBuilder(opener, uri.toString()).start();
        } catch (Exception e) {
            Log.error("Unable to open " + uri, e);
        }
    }
}
