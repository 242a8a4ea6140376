package soltenix.browser.launcher;

/** Gives the browser environment of this machine. */
public final class BrowserLauncherRegistry {
    private static final BrowserEnvironment CURRENT = new BrowserEnvironment(new BrowserLauncher());

    private BrowserLauncherRegistry() {}

    public static BrowserEnvironment current() {
        return CURRENT;
    }
}
