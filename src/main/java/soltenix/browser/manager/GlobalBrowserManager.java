/*
 * Process-wide registry that gives each session name one BrowserContextManager, created on its
 * first request.
 */
package soltenix.browser.manager;

import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.model.BrowserConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The browser sessions of this process, kept by name. */
public final class GlobalBrowserManager {
    private static final GlobalBrowserManager INSTANCE = new GlobalBrowserManager();
    private final Map<String, BrowserContextManager> browsers = new ConcurrentHashMap<>();

    private GlobalBrowserManager() {}

    public static GlobalBrowserManager getInstance() {
        return INSTANCE;
    }

    public BrowserContextManager getOrCreateBrowser(String name, BrowserConfig config) {
        // computeIfAbsent creates at most one manager per name, even under concurrent calls. A
        // later call with a different config gets the existing manager, and that config is not
        // used.
        return browsers.computeIfAbsent(name, ignored -> new BrowserContextManager(config));
    }
}
