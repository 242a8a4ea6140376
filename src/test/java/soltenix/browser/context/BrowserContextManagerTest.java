/*
 * Tests BrowserContextManager. One test drives a real session against the ExtensionStandIn process
 * through tabs, history, scripts, screenshots and ARIA snapshots. A second checks that a headless
 * config is refused with HEADLESS_NOT_SUPPORTED before any bridge call. Two more check the static
 * timeout and URL helpers with fixed values.
 */
package soltenix.browser.context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.browser.StandInBrowser;
import soltenix.browser.bridge.ExtensionBridgeServer;
import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.browser.model.BrowserConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BrowserContextManagerTest {
    @TempDir
    Path pages;

    @Test
    void sessionDrivesARealTab() throws Exception {
        String first = StandInBrowser.page(pages, "First page");
        String second = StandInBrowser.page(pages, "Second page");
        BrowserContextManager browser = new BrowserContextManager(StandInBrowser.chrome());
        try {
            browser.navigate(first);
            browser.navigate(second);
            browser.goBack();
            // After two navigations, goBack should land on the first page again, so its title and
            // its hyphenated file name must both show.
            assertEquals("First page", browser.getTitle());
            assertTrue(browser.getUrl().endsWith("/First-page.html"), browser.getUrl());
            // The script reads its argument as arguments[0], so 21 * 2 gives 42, which is compared
            // as an int.
            assertEquals(42, browser.executeScript("arguments[0] * 2", 21));
            // Only the first four bytes are checked: 0x89 followed by "PNG", the start of the PNG
            // file signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(browser.screenshot(), 4));
            assertTrue(browser.captureSnapshot(null).getTree().contains("heading \"Welcome\""));

            Object opened = browser.createTab(second).get("tabId");
            assertTrue(browser.listTabs().stream()
                .anyMatch(tab -> opened.equals(tab.get("tabId")) && "Second page".equals(tab.get("title"))));
            // The test expects closeTab(null) to close the tab created just above, so attaching to
            // that id afterwards must fail with TAB_NOT_FOUND.
            browser.closeTab(null);
            ExtensionCommandException gone = assertThrows(ExtensionCommandException.class,
                () -> browser.attachOpenTab((Integer) opened));
            assertEquals("TAB_NOT_FOUND", gone.getCode());
        } finally {
            // The session is closed even when an assertion fails, and afterwards the manager must
            // report that it is no longer initialized.
            browser.closeSession(false);
        }
        assertFalse(browser.isInitialized());
    }

    @Test
    void headlessIsRefusedBeforeAnyBridgeCall() {
        // Every overridden bridge method throws AssertionError, so any bridge call during
        // initialize would fail the test instead of producing the expected
        // ExtensionCommandException.
        ExtensionBridgeServer untouched = new ExtensionBridgeServer() {
            @Override
            public List<Map<String, Object>> listClients() {
                throw new AssertionError("bridge called");
            }

            @Override
            public Object execute(String profileId, String browserName, String method, Map<String, Object> params,
                                  Duration timeout) {
                throw new AssertionError("bridge called");
            }
        };
        BrowserConfig config = BrowserConfig.createDefault();
        config.setBrowserName("chrome");
        config.setHeadless(true);
        ExtensionCommandException refused = assertThrows(ExtensionCommandException.class,
            () -> new BrowserContextManager(config, untouched).initialize());
        assertEquals("HEADLESS_NOT_SUPPORTED", refused.getCode());
    }

    @Test
    void transportTimeoutAddsGraceOnlyForALongerInPageWait() {
        // Expected values: a 10000 in-page wait over the 5000 default gives 13000, which is 3000
        // more; 1000 is below the default, so 5000 stays; a String wait is not counted; an empty
        // map with a default of 0 still gives 1.
        assertEquals(13000, BrowserContextManager.transportTimeoutMs(Map.of("timeoutMs", 10000), 5000));
        assertEquals(5000, BrowserContextManager.transportTimeoutMs(Map.of("timeoutMs", 1000), 5000));
        assertEquals(5000, BrowserContextManager.transportTimeoutMs(Map.of("timeoutMs", "10000"), 5000));
        assertEquals(1, BrowserContextManager.transportTimeoutMs(Map.of(), 0));
    }

    @Test
    void relativeUrlsResolveOnlyAgainstHttpPages() {
        assertTrue(BrowserContextManager.isAbsolute("file:/tmp/page.html"));
        assertFalse(BrowserContextManager.isAbsolute("next.html"));
        // A relative link resolves against the page's folder, a query-only reference replaces the
        // base query and drops the fragment, and against a file: page the reference comes back
        // unchanged.
        assertEquals("https://host/a/next.html", BrowserContextManager.resolveAgainst("next.html", "https://host/a/b.html"));
        assertEquals("https://host/a?q=1", BrowserContextManager.resolveAgainst("?q=1", "https://host/a?x=2#top"));
        assertEquals("next.html", BrowserContextManager.resolveAgainst("next.html", "file:/tmp/b.html"));
    }
}
