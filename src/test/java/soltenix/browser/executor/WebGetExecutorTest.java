/*
 * Tests WebGetExecutor against a page opened once for the whole class in a new tab. webGet runs
 * one web.get step with the given parameters plus a fixed web_type. It stores the StepResult under
 * "result" in the same ExecutionContext, so each test can read both the outcome and any handle the
 * step stored. Covered cases are lookup by exact title into a named variable, lookup by URL
 * wildcard, a failed title match, and opening a page on request.
 */
package soltenix.browser.executor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.browser.StandInBrowser;
import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.model.WebBrowserHandle;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WebGetExecutorTest {
    @TempDir
    static Path pages;
    static BrowserContextManager opener;
    static Object ordersTab;

    @BeforeAll
    static void openOrdersPage() throws Exception {
        opener = new BrowserContextManager(StandInBrowser.chrome());
        ordersTab = opener.createTab(StandInBrowser.page(pages, "Orders 42")).get("tabId");
    }

    private static ExecutionContext webGet(Map<String, Object> parameters) {
        ExecutionContext execution = new ExecutionContext();
        Map<String, Object> params = new LinkedHashMap<>(parameters);
        params.put("web_type", "Google Chrome");
        StepResult result = new WebGetExecutor().execute(new Step(new Operation("web.get", params), "test"), execution);
        execution.setVariable("result", result);
        return execution;
    }

    @Test
    void findsAnOpenTabByTitleAndStoresItsHandle() {
        ExecutionContext execution = webGet(Map.of("mode", "title", "title", "Orders 42", "web_page", "orders"));
        assertTrue(((StepResult) execution.getVariable("result")).isSuccess());
        WebBrowserHandle handle = (WebBrowserHandle) execution.getVariable("orders");
        assertEquals(ordersTab, handle.getTabId());
        assertEquals("Orders 42", handle.activate().getTitle());
    }

    @Test
    void matchesWildcardsFailsWithoutMatchAndOpensThePageWhenAsked() throws Exception {
        // No variable name is given here, so the handle is expected under web_page.
        ExecutionContext wildcard = webGet(Map.of("mode", "url", "urlPattern", "*/Orders-*.html", "use_wildcard", "true"));
        assertEquals(ordersTab, ((WebBrowserHandle) wildcard.getVariable("web_page")).getTabId());

        // "Orders*" is sent without use_wildcard, so the test expects the asterisk to be matched
        // literally and no tab to match.
        StepResult missing = (StepResult) webGet(Map.of("mode", "title", "title", "Orders*")).getVariable("result");
        assertFalse(missing.isSuccess());
        assertEquals("No open web page matched title: Orders*", missing.getMessage());

        String invoices = StandInBrowser.page(pages, "Invoices");
        // No tab titled Invoices is open yet, so with open_page and a url the step is expected to
        // open a new tab, distinct from ordersTab.
        ExecutionContext opened = webGet(Map.of("mode", "title", "title", "Invoices", "open_page", "true", "url", invoices));
        WebBrowserHandle handle = (WebBrowserHandle) opened.getVariable("web_page");
        assertNotEquals(ordersTab, handle.getTabId());
        assertEquals("Invoices", handle.getManager().getTitle());
    }
}
