/*
 * Parses the running Java's major version from the java.version property.
 */
package pl.dorrania.bootstrap.utils;

public class JavaVersion {

    /**
     * The major version: "1.8.0_402" gives 8, "17.0.15" gives 17.
     */
    public static int get() {
        String version = System.getProperty("java.version", "");
        // Old-style versions put the major number after the leading "1.".
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        // With no leading digits, as with an empty property, 8 is assumed.
        return end == 0 ? 8 : Integer.parseInt(version.substring(0, end));
    }
}
