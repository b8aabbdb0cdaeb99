package pl.dorrania.bootstrap.utils.fx;

/**
 * System properties read once at class load.
 */
public class RuntimeProperties {
    public static final String OS_VERSION = System.getProperty("os.version", "");
    public static final String OS_ARCH = System.getProperty("os.arch", "");
}
