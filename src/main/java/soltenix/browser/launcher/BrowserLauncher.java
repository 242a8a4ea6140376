package soltenix.browser.launcher;

import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.core.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Starts a browser's default profile. The program for a browser comes from the system property
 * soltenix.browser.command.NAME or the environment variable SOLTENIX_BROWSER_COMMAND_NAME (a
 * command line split at spaces), else it is the browser name itself; the url is its last argument.
 */
public class BrowserLauncher {
    public void launchDefaultProfile(String browserName, String url) {
        String setting = System.getProperty("soltenix.browser.command." + browserName,
            System.getenv("SOLTENIX_BROWSER_COMMAND_" + browserName.toUpperCase(Locale.ROOT)));
        List<String> command = new ArrayList<>(
            Arrays.asList((setting != null && !setting.isBlank() ? setting : browserName).trim().split("\\s+")));
        command.add(url);
        try {
            new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            Log.info("BrowserLauncher", "Started " + browserName + ": " + command.get(0));
        } catch (IOException e) {
            throw new ExtensionCommandException("BROWSER_LAUNCH_FAILED",
                "Cannot start " + browserName + " (" + command.get(0) + "): " + e.getMessage());
        }
    }
}
