package soltenix.browser.launcher;

import java.util.Locale;

/** The browsers of this machine: one name per browser and the launcher that starts them. */
public final class BrowserEnvironment {
    private final BrowserLauncher launcher;

    BrowserEnvironment(BrowserLauncher launcher) {
        this.launcher = launcher;
    }

    public BrowserLauncher launcher() {
        return launcher;
    }

    /** Maps any case and the vendor forms ("Google Chrome", "msedge" …) to chrome, edge, firefox …. */
    public String effectiveBrowserName(String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT).replaceFirst("^(google|microsoft|mozilla)\\s*", "");
        return key.equals("msedge") ? "edge" : key;
    }
}
