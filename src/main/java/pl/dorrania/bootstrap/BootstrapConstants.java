/*
 * Holds fixed build constants: the bootstrap's semantic version and four mirror URLs, in fixed
 * order.
 */
package pl.dorrania.bootstrap;

import com.github.zafarkhaja.semver.Version;

import java.net.URL;

import pl.dorrania.bootstrap.utils.URLUtils;

public class BootstrapConstants {

    /**
     * Parsed once at class load; getVersionName returns the full string with build metadata, while
     * SwingUserInterface uses getNormalVersion, which leaves it out.
     */
    private static final Version version = Version.parse("3.2.18+build.0");
    private static final URL[] MIRROR_LIST = new URL[]{
            URLUtils.constantURL("https://files.launcher.example/servers.json"),
            URLUtils.constantURL("https://s1.launcher.example/servers.json"),
            URLUtils.constantURL("https://s2.launcher.example/servers.json"),
            URLUtils.constantURL("https://s3.launcher.example/servers.json")
    };

    public static URL[] getMirrorList() {
        return MIRROR_LIST;
    }

    public static Version getVersion() {
        return version;
    }

    public static String getVersionName() {
        return version.toString();
    }

}
