/*
 * Stand-in for the phone framework's android.miui.Shell, which no registry serves: only the
 * members that AtraceDumpService calls. runShell runs a command line through sh and waits for
 * it; move moves a file.
 */
package android.miui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Shell {
    public static boolean runShell(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).inheritIO().start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static boolean move(String from, String to) {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
