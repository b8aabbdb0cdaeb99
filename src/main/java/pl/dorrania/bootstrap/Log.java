/*
 * Every message goes through one synchronized println, which echoes it to standard output and,
 * once setLogFile succeeds, to an autoflushing UTF-8 file. warn and error only add a level prefix,
 * and the Throwable variant appends the full stack trace text.
 */
package pl.dorrania.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import pl.dorrania.bootstrap.utils.StringUtils;

/**
 * Writes every line to the console and, once a log file is set, to that file as well.
 */
public class Log {
    /**
     * Null until setLogFile succeeds; while it is null, lines go to the console only.
     */
    private static PrintWriter fileWriter;

    public static synchronized void setLogFile(File file) {
        try {
            // Autoflush is on, so each println reaches the file at once; FileOutputStream
            // truncates the file rather than appending to it.
            fileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            // On failure any previous writer stays in place, and the error goes through println
            // like any other line.
            error("Unable to open log file " + file, e);
        }
    }

    public static synchronized void println(String line) {
        System.out.println(line);
        if (fileWriter != null) {
            fileWriter.println(line);
        }
    }

    public static void warn(String line) {
        println("[WARN] " + line);
    }

    public static void error(String line) {
        println("[ERROR] " + line);
    }

    public static void error(String line, Throwable t) {
        error(line + "\n" + StringUtils.getStackTrace(t));
    }
}
