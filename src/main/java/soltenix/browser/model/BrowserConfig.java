/*
 * Mutable settings for how a BrowserContextManager reaches its browser. The defaults are a 30 s
 * timeout and default-profile launch allowed; every other field starts unset or false.
 */
package soltenix.browser.model;

import java.util.UUID;

/** How a BrowserContextManager reaches its browser; every config has its own session id. */
public class BrowserConfig {
    private static final int DEFAULT_TIMEOUT_MS = 30000;
    /**
     * Generated per instance and never settable, so two configs never share a session id, even
     * with identical settings.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private String browserName;
    private String profileId;
    private boolean headless;
    private String startMode;
    private boolean attachActiveTab;
    private String attachUrl;
    /**
     * In milliseconds; it stays 30000 unless setDefaultTimeout changes it.
     */
    private int defaultTimeout = DEFAULT_TIMEOUT_MS;
    /**
     * This class has no setter for it, so it stays true for every config.
     */
    private boolean launchDefaultProfileIfAbsent = true;

    /**
     * The same as calling the constructor; each call yields a fresh session id.
     */
    public static BrowserConfig createDefault() {
        return new BrowserConfig();
    }

    public String getBrowserName() {
        return browserName;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isHeadless() {
        return headless;
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    public String getStartMode() {
        return startMode;
    }

    public void setStartMode(String startMode) {
        this.startMode = startMode;
    }

    public boolean isAttachActiveTab() {
        return attachActiveTab;
    }

    public void setAttachActiveTab(boolean attachActiveTab) {
        this.attachActiveTab = attachActiveTab;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public boolean isLaunchDefaultProfileIfAbsent() {
        return launchDefaultProfileIfAbsent;
    }
}
