/*
 * Static helpers that browser step code calls around its side effects. effect refuses to start an
 * action once the current thread is interrupted, recordFailedCommand logs a failed command with
 * redacted parameters, and effectiveBrowser normalises a browser name through the machine's
 * browser environment. The class keeps no state.
 */
package soltenix.browser.executor;

import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.launcher.BrowserLauncherRegistry;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Map;
import java.util.function.Supplier;

/** Runs browser side effects on behalf of a step; a stopped (interrupted) run does not act. */
public final class BrowserExecutionScope {
    private BrowserExecutionScope() {}

    public static Object effect(String name, Map<String, Object> params, Supplier<Object> action) {
        // The interrupt flag is only read, not cleared, so later checks still see the stop; an
        // interrupt that arrives during action.get is not handled here.
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeExecutionControl.ControlException("Run stopped before browser action " + name);
        }
        return action.get();
    }

    public static void recordFailedCommand(BrowserContextManager browser, String method, Map<String, Object> params,
                                           ExtensionCommandException failure) {
        // The parameters are run through redact before they reach the log, and the failure text
        // comes from FailureDiagnostics.describe.
        Log.warn("BrowserExecutionScope", "Browser command %s failed in session %s with %s: %s",
            method, browser.getSessionId(), FailureDiagnostics.redact(String.valueOf(params), null),
            FailureDiagnostics.describe(failure));
    }

    public static String effectiveBrowser(String webType) {
        // For example, "Google Chrome" gives chrome and "msedge" gives edge.
        return BrowserLauncherRegistry.current().effectiveBrowserName(webType);
    }
}
