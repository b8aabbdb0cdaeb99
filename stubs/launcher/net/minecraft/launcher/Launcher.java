/*
 * Stand-in for the launcher jar that the bootstrap loads: prints what it was given and returns.
 */
package net.minecraft.launcher;

import java.io.File;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Arrays;

import pl.dorrania.bootstrap.Bootstrap;

public class Launcher {

    public Launcher(File workingDirectory, Proxy proxy, PasswordAuthentication authentication, String[] args,
                    Integer version, boolean flag) {
        System.out.println("Stand-in launcher: working directory " + workingDirectory);
        System.out.println("Stand-in launcher: arguments " + Arrays.toString(args));
        System.out.println("Stand-in launcher: version " + version);
        System.out.println("Stand-in launcher: launcher directory " + Bootstrap.getCurrentInstance().getLauncherDirectory());
        boolean javafx;
        try {
            Class.forName("javafx.application.Platform");
            javafx = true;
        } catch (ClassNotFoundException e) {
            javafx = false;
        }
        System.out.println("Stand-in launcher: javafx.application.Platform " + (javafx ? "loads" : "is missing"));
    }
}
