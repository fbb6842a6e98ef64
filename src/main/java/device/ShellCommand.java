package device;

import android.util.Log;

import java.io.IOException;

/**
 * Runs a command line through the shell.
 */
public class ShellCommand {
    /** Runs the line with sh -c and waits for it to end. */
    public static void run(String command) {
        try {
            new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            Log.w("ShellCommand", command, e);
        }
    }
}
