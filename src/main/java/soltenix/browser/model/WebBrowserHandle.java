package soltenix.browser.model;

import soltenix.browser.context.BrowserContextManager;

/** A browser session and the tab a step chose, kept in a variable for later steps. */
public final class WebBrowserHandle {
    private final BrowserContextManager manager;
    private final Integer tabId;

    public WebBrowserHandle(BrowserContextManager manager, Integer tabId) {
        this.manager = manager;
        this.tabId = tabId;
    }

    public BrowserContextManager getManager() {
        return manager;
    }

    public Integer getTabId() {
        return tabId;
    }

    /** Brings the handle's tab back to the front, when it has one, and returns its manager. */
    public BrowserContextManager activate() {
        if (tabId != null) manager.attachOpenTab(tabId);
        return manager;
    }
}
