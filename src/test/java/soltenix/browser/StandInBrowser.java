/*
 * Test helper that sets system properties so the chrome launcher starts ExtensionStandIn in a new
 * JVM on the test classpath, with the bridge port property set to 0, and writes small HTML pages
 * whose file URIs the tests open.
 */
package soltenix.browser;

import soltenix.browser.model.BrowserConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Points the chrome launcher at the extension stand-in from stubs/ and writes local pages for the tests. */
public final class StandInBrowser {
    private StandInBrowser() {
    }

    public static BrowserConfig chrome() {
        System.setProperty("soltenix.bridge.port", "0");
        System.setProperty("soltenix.browser.command.chrome", Path.of(System.getProperty("java.home"), "bin", "java")
            + " -cp " + System.getProperty("java.class.path") + " ExtensionStandIn --browser chrome");
        BrowserConfig config = BrowserConfig.createDefault();
        config.setBrowserName("chrome");
        return config;
    }

    /**
     * A space in the title becomes a hyphen in the file name, so "First page" is written to
     * First-page.html; every page carries a Welcome heading and a relative link to next.html.
     */
    public static String page(Path folder, String title) throws IOException {
        return Files.writeString(folder.resolve(title.replace(' ', '-') + ".html"), "<html><head><title>" + title
            + "</title></head><body><h1>Welcome</h1><a href='next.html'>Next</a></body></html>").toUri().toString();
    }
}
