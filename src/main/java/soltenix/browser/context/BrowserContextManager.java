/*
 * Drives one browser tab through an extension bridge and attaches lazily: the first command, or a
 * getter that needs the session, runs session.attach and records the client id, reported browser
 * name and tab id. Most page operations build a parameter map and go through command, which fills
 * in the sessionId and current tabId and sends the request to the attached client. Results that
 * report a tab id update currentTabId, so later commands follow tab switches. Replies are parsed
 * with strict helpers that throw INVALID_EXTENSION_RESPONSE when a required map or key is missing.
 * closeSession detaches and clears the attach state, so the next command attaches again.
 */
package soltenix.browser.context;

import soltenix.browser.bridge.ExtensionBridgeServer;
import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.browser.executor.BrowserExecutionScope;
import soltenix.browser.launcher.BrowserEnvironment;
import soltenix.browser.launcher.BrowserLauncher;
import soltenix.browser.launcher.BrowserLauncherRegistry;
import soltenix.browser.model.BrowserConfig;
import soltenix.browser.model.ElementRef;
import soltenix.browser.model.ElementTarget;
import soltenix.browser.model.PageSnapshot;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.util.FailureDiagnostics;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Coordinates one human-attended browser-extension session. */
public class BrowserContextManager implements AutoCloseable {
  /**
   * Never null, because the constructor substitutes BrowserConfig.createDefault() when it is given
   * null.
   */
  private final BrowserConfig config;
  /**
   * The configured browser name after mapping, or null. closeSession restores browserName to this
   * value.
   */
  private final String requestedBrowserName;
  private final String profileId;
  private final String sessionId;
  private final ExtensionBridgeServer bridge;
  private final BrowserLauncher browserLauncher;
  /**
   * These four fields are volatile because initialize and closeSession are synchronized but
   * command and the getters read them without the lock.
   */
  private volatile boolean initialized;
  private volatile String browserName;
  private volatile String clientId;
  private volatile Integer currentTabId;

  /**
   * Uses the shared bridge instance and the registry's environment, so the configured browser name
   * is mapped through effectiveBrowserName.
   */
  public BrowserContextManager(BrowserConfig config) {
    this(config, ExtensionBridgeServer.getInstance(), BrowserLauncherRegistry.current());
  }

  protected BrowserContextManager(BrowserConfig config, ExtensionBridgeServer bridge) {
    this(config, bridge, BrowserLauncherRegistry.current());
  }

  private BrowserContextManager(
      BrowserConfig config, ExtensionBridgeServer bridge, BrowserEnvironment environment) {
    this(config, bridge, environment.launcher(), environment::effectiveBrowserName);
  }

  /**
   * Uses identity mapping, so the configured browser name is kept exactly as given.
   */
  BrowserContextManager(
      BrowserConfig config, ExtensionBridgeServer bridge, BrowserLauncher browserLauncher) {
    this(config, bridge, browserLauncher, UnaryOperator.identity());
  }

  private BrowserContextManager(
      BrowserConfig config,
      ExtensionBridgeServer bridge,
      BrowserLauncher browserLauncher,
      UnaryOperator<String> browserMapping) {
    this.config = config != null ? config : BrowserConfig.createDefault();
    String configured = this.config.getBrowserName();
    // The mapping is only applied to a non-null name, so an unset browser stays null.
    this.requestedBrowserName = configured == null ? null : browserMapping.apply(configured);
    this.browserName = requestedBrowserName;
    this.profileId = this.config.getProfileId();
    this.sessionId = this.config.getSessionId();
    this.bridge = bridge;
    this.browserLauncher = browserLauncher;
  }

  /**
   * Idempotent, and synchronized so that concurrent first calls attach only once.
   */
  public synchronized void initialize() {
    if (initialized) return;
    // Headless configs are rejected before any browser launch or bridge call happens.
    if (config.isHeadless()) {
      throw new ExtensionCommandException(
          "HEADLESS_NOT_SUPPORTED",
          "The browser extension backend cannot run headless. Use an attended web.create"
              + " or web.get page.");
    }
    Log.debug("BrowserContextManager", "Waiting for the SolteNix browser extension for session '" + sessionId + "'");

    // May start the browser first, so that its extension can connect before session.attach is
    // sent.
    launchDefaultProfileWhenAbsent();
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("sessionId", sessionId);
    // True only when neither a profile nor a browser name was requested.
    parameters.put("allowSingleClientFallback", profileId == null && requestedBrowserName == null);
    // Any start mode other than "attach", including null, opens a new tab. attachActiveTab and
    // attachUrl are only sent in attach mode.
    boolean createNewTab = !"attach".equals(config.getStartMode());
    parameters.put("createNewTab", createNewTab);
    parameters.put("attachActiveTab", !createNewTab && config.isAttachActiveTab());
    if (!createNewTab && config.getAttachUrl() != null) {
      parameters.put("attachUrl", config.getAttachUrl());
    }
    if (requestedBrowserName != null) parameters.put("browserName", requestedBrowserName);
    if (profileId != null) parameters.put("profileId", profileId);
    Object rawResult =
        BrowserExecutionScope.effect(
            "session.attach",
            parameters,
            () -> bridge.execute(profileId, requestedBrowserName, "session.attach", parameters, timeout()));
    // requireString throws when clientId is missing. That leaves initialized false, so the next
    // call retries the whole attach.
    Map<String, Object> result = requireMap(rawResult, "session.attach must return an object");
    clientId = requireString(result, "clientId");
    // A browser name reported by the extension wins; otherwise the requested name is kept.
    browserName = stringOrNull(result.get("browserName"));
    if (browserName == null) {
      browserName = requestedBrowserName;
    }
    currentTabId = optionalInteger(result.get("tabId"));
    // Set last, so a failure at any earlier step leaves the manager unattached.
    initialized = true;
    Log.info(
        "BrowserContextManager",
        "Browser extension session attached: sessionId="
            + sessionId
            + ", clientId="
            + clientId
            + (browserName != null ? ", browserName=" + browserName : "")
            + (currentTabId != null ? ", tabId=" + currentTabId : ""));
  }

  public Object command(String method) {
    return command(method, Collections.emptyMap(), config.getDefaultTimeout());
  }

  public Object command(String method, Map<String, Object> parameters) {
    return command(method, parameters, config.getDefaultTimeout());
  }

  /**
   * Copies the caller's map so it is never mutated. putIfAbsent lets an explicit sessionId or
   * tabId override the defaults. Only ExtensionCommandException is recorded with
   * BrowserExecutionScope before it is rethrown.
   */
  public Object command(String method, Map<String, Object> parameters, int timeoutMs) {
    ensureInitialized();
    Map<String, Object> effective = new LinkedHashMap<>();
    if (parameters != null) effective.putAll(parameters);
    effective.putIfAbsent("sessionId", sessionId);
    if (currentTabId != null) effective.putIfAbsent("tabId", currentTabId);
    long transportMs = transportTimeoutMs(effective, timeoutMs);
    try {
      return BrowserExecutionScope.effect(
          method,
          effective,
          () -> bridge.executeOnClient(clientId, method, effective, Duration.ofMillis(transportMs)));
    } catch (ExtensionCommandException failure) {
      BrowserExecutionScope.recordFailedCommand(this, method, effective, failure);
      throw failure;
    }
  }

  // Extra transport time granted on top of an in-page wait.
  static final long IN_PAGE_WAIT_GRACE_MS = 3000L;

  // Commands carrying an in-page timeoutMs get that budget plus a grace period for the bridge
  // round trip; commands without an in-page waiter keep the caller's timeout.
  static long transportTimeoutMs(Map<String, Object> parameters, int timeoutMs) {
    // Worked example: with timeoutMs 5000 and an in-page timeoutMs of 10000, the result is 13000.
    // An in-page 1000 gives 4000, which is below 5000, so 5000 is kept. A caller timeout of 0
    // becomes 1.
    long transport = Math.max(1, timeoutMs);
    Object inPage = parameters == null ? null : parameters.get("timeoutMs");
    // Only a positive Number counts, so a string such as "10000" or a zero value leaves the
    // caller's timeout in place.
    if (inPage instanceof Number
        && ((Number) inPage).longValue() > 0
        && ((Number) inPage).longValue() + IN_PAGE_WAIT_GRACE_MS > transport) {
      transport = ((Number) inPage).longValue() + IN_PAGE_WAIT_GRACE_MS;
    }
    return transport;
  }

  public void navigate(String url) {
    navigate(url, "load");
  }

  public void navigate(String url, String waitUntil) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    // Resolving a relative URL costs an extra tab.get round trip to read the current page URL.
    parameters.put("url", isAbsolute(url) ? url : resolveAgainst(url, getUrl()));
    parameters.put("waitUntil", waitUntil != null ? waitUntil : "load");
    parameters.put("waitForComplete", true);
    // The in-page wait equals the default timeout, so transportTimeoutMs gives the bridge the
    // default plus 3000 ms.
    parameters.put("timeoutMs", config.getDefaultTimeout());
    Object result = command("tab.navigate", parameters, config.getDefaultTimeout());
    updateCurrentTab(result);
    // The extension reports a recovered navigation error when the tab stayed on another document.
    if (result instanceof Map
        && ((Map<?, ?>) result).get("recoveredNavigationError") != null) {
      Map<?, ?> tab = (Map<?, ?>) result;
      String diagnostic =
          String.format(
              "The browser stopped navigation to '%s' (%s). The tab loaded '%s'.",
              parameters.get("url"),
              tab.get("recoveredNavigationError"),
              tab.get("url"));
      Log.warn("BrowserContextManager", FailureDiagnostics.redact(diagnostic, null));
    }
  }

  /** Relative URLs are resolved against the current page URL before navigating. */
  static boolean isAbsolute(String url) {
    return url != null && url.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*:.*");
  }

  static String resolveAgainst(String url, String base) {
    // Only http or https bases are used; any other base, or a null on either side, returns url
    // unchanged.
    if (url == null
        || base == null
        || !base.matches("(?i)^https?://.*")) {
      return url;
    }
    try {
      String address = url.trim();
      if (address.startsWith("?")) {
        return URI.create(base.split("[?#]", 2)[0] + address).toString();
      }
      return URI.create(base).resolve(address).toString();
    } catch (IllegalArgumentException invalid) {
      Logger.getLogger(BrowserContextManager.class.getSimpleName())
          .log(
              Level.WARNING,
              "Failure: {0}",
              FailureDiagnostics.describe(invalid));
      return url;
    }
  }

  public void goBack() {
    updateCurrentTab(command("tab.back"));
  }

  public void goForward() {
    updateCurrentTab(command("tab.forward"));
  }

  public void refresh() {
    updateCurrentTab(command("tab.reload"));
  }

  public Object executeScript(String script) {
    return executeScript(script, "expression");
  }

  public Object executeScript(String script, String mode) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("source", script);
    parameters.put("mode", mode != null ? mode : "expression");
    return command("script.execute", parameters);
  }

  /**
   * The single argument is wrapped in a one-element list. A null argument therefore becomes a list
   * that holds one null.
   */
  public Object executeScript(String script, Object argument) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("source", script);
    parameters.put("mode", "expression");
    List<Object> arguments = new ArrayList<>();
    arguments.add(argument);
    parameters.put("arguments", arguments);
    return command("script.execute", parameters);
  }

  public byte[] screenshot() {
    return screenshot(false, config.getDefaultTimeout());
  }

  public byte[] screenshot(int timeoutMs) {
    return screenshot(false, timeoutMs);
  }

  public byte[] screenshotFullPage() {
    return screenshot(true, config.getDefaultTimeout());
  }

  public byte[] screenshot(boolean fullPage) {
    return screenshot(fullPage, config.getDefaultTimeout());
  }

  public byte[] screenshot(boolean fullPage, int timeoutMs) {
    return captureScreenshot(Map.of("format", "png", "fullPage", fullPage), timeoutMs);
  }

  /**
   * Requests settling before the capture and leaves out fullPage.
   */
  public byte[] screenshotAfterSettlement(int timeoutMs) {
    return captureScreenshot(Map.of("format", "png", "settle", true), timeoutMs);
  }

  /** Trace screenshot plus whether the extension reported it safe for overview display. */
  public static final class TraceScreenshot {
    public final byte[] bytes;
    public final boolean overviewSafe;

    public TraceScreenshot(byte[] bytes, boolean overviewSafe) {
      this.bytes = bytes;
      this.overviewSafe = overviewSafe;
    }
  }

  public TraceScreenshot traceScreenshot(int timeoutMs, boolean settle) {
    Object result =
        command(
            "screenshot.capture",
            Map.of("format", "png", "fullPage", false, "settle", settle, "checkOverviewPrivacy", true),
            timeoutMs);
    // A bare base64 string carries no privacy report, so it is marked not overview-safe.
    if (result instanceof String) {
      return new TraceScreenshot(decodeBase64Image((String) result), false);
    }
    Map<String, Object> capture = requireMap(result, "screenshot.capture must return base64 data");
    return new TraceScreenshot(
        decodeBase64Image(requireString(capture, "data")),
        Boolean.TRUE.equals(capture.get("overviewSafe")));
  }

  /**
   * Accepts either a bare base64 string or an object whose "data" key holds the base64 text.
   */
  private byte[] captureScreenshot(Map<String, Object> options, int timeoutMs) {
    Object result = command("screenshot.capture", options, timeoutMs);
    if (result instanceof String) return decodeBase64Image((String) result);
    Map<String, Object> map = requireMap(result, "screenshot.capture must return base64 data");
    return decodeBase64Image(requireString(map, "data"));
  }

  public byte[] screenshot(ElementTarget target) {
    return screenshot(target, config.getDefaultTimeout());
  }

  public byte[] screenshot(ElementTarget target, int timeoutMs) {
    Object result =
        command("screenshot.capture", Map.of("format", "png", "locator", target.toMap()), timeoutMs);
    if (result instanceof String) return decodeBase64Image((String) result);
    Map<String, Object> map = requireMap(result, "screenshot.capture must return base64 data");
    return decodeBase64Image(requireString(map, "data"));
  }

  public String getTitle() {
    // Each call issues tab.get and throws if the reply has no title.
    return requireString(tabInfo(), "title");
  }

  public String getUrl() {
    return requireString(tabInfo(), "url");
  }

  /**
   * Also refreshes currentTabId from the reply.
   */
  public Map<String, Object> tabInfo() {
    Map<String, Object> result = requireMap(command("tab.get"), "tab.get must return an object");
    updateCurrentTab(result);
    return result;
  }

  public List<Map<String, Object>> listTabs() {
    return parseTabs(command("tab.list"));
  }

  /**
   * Goes straight to the bridge instead of through command, so no sessionId or tabId is added, the
   * default timeout applies, and failures are not recorded with recordFailedCommand.
   */
  public List<Map<String, Object>> listOpenTabs() {
    ensureInitialized();
    Map<String, Object> parameters = Map.of("query", Collections.emptyMap());
    return parseTabs(
        BrowserExecutionScope.effect(
            "tab.list.open",
            parameters,
            () -> bridge.executeOnClient(clientId, "tab.list", parameters, timeout())));
  }

  /**
   * Accepts a list or an object with a "tabs" list; any other non-list throws. A missing "tabs"
   * gives an empty list, and non-map items are dropped.
   */
  private static List<Map<String, Object>> parseTabs(Object raw) {
    if (!(raw instanceof List)) {
      Map<String, Object> wrapper = requireMap(raw, "tab.list must return an array or object");
      raw = wrapper.get("tabs");
    }
    if (!(raw instanceof List)) return Collections.emptyList();
    List<Map<String, Object>> result = new ArrayList<>();
    for (Object item : (List<?>) raw)
      if (item instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> tab = (Map<String, Object>) item;
        result.add(tab);
      }
    return result;
  }

  public Map<String, Object> createTab(String url) {
    // A null url opens about:blank, and the new tab is made active.
    Map<String, Object> result =
        requireMap(
            command("tab.create", Map.of("url", url != null ? url : "about:blank", "active", true)),
            "tab.create must return an object");
    updateCurrentTab(result);
    return result;
  }

  /**
   * Selects a tab by its position; attachOpenTab sends the same command keyed by tab id.
   */
  public Map<String, Object> activateTab(int index) {
    Map<String, Object> result =
        requireMap(command("tab.activate", Map.of("index", index)), "tab.activate must return an object");
    updateCurrentTab(result);
    return result;
  }

  public Map<String, Object> attachOpenTab(int tabId) {
    Map<String, Object> result =
        requireMap(
            command("tab.activate", Map.of("tabId", tabId)), "tab.activate must return an object");
    updateCurrentTab(result);
    return result;
  }

  public Map<String, Object> closeTab(Integer index) {
    // A null index sends no index, so the extension decides which tab closes.
    Map<String, Object> parameters = new LinkedHashMap<>();
    if (index != null) parameters.put("index", index);
    Map<String, Object> result = requireMap(command("tab.close", parameters), "tab.close must return an object");
    // Unlike updateCurrentTab, this replaces currentTabId even with null when the reply holds
    // neither activeTabId nor tabId.
    currentTabId = optionalInteger(result.get("activeTabId"));
    if (currentTabId == null) currentTabId = optionalInteger(result.get("tabId"));
    return result;
  }

  public PageSnapshot captureSnapshot(String cssSelector) {
    return captureSnapshot(cssSelector, config.getDefaultTimeout(), 0);
  }

  public PageSnapshot captureSnapshot(String cssSelector, int timeoutMs) {
    return captureSnapshot(cssSelector, timeoutMs, 0);
  }

  public PageSnapshot captureSnapshot(String cssSelector, int timeoutMs, int maxNodes) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("kind", "accessibility");
    // A blank selector leaves out the locator, which requests the whole page. maxNodes of zero or
    // less is also left out.
    if (cssSelector != null && !cssSelector.trim().isEmpty()) parameters.put("locator", ElementTarget.css(cssSelector).toMap());
    if (maxNodes > 0) parameters.put("maxNodes", maxNodes);
    Map<String, Object> result = requireMap(command("snapshot.capture", parameters, timeoutMs), "snapshot.capture must return an object");
    String tree = String.valueOf(result.getOrDefault("tree", ""));
    String url = String.valueOf(result.getOrDefault("url", ""));
    String title = String.valueOf(result.getOrDefault("title", ""));
    Map<String, ElementRef> refs = parseRefs(result.get("refs"));
    Object truncated = result.get("truncated");
    Object nodeCount = result.get("nodeCount");
    // A non-Boolean truncated is parsed from its text, so a missing value gives false. nodeCount
    // falls back to the number of parsed refs.
    return new PageSnapshot(tree, refs, url, title, truncated instanceof Boolean ? (Boolean) truncated : Boolean.parseBoolean(String.valueOf(truncated)), nodeCount instanceof Number ? ((Number) nodeCount).intValue() : refs.size());
  }

  @Override
  public synchronized void close() {
    closeSession(false);
  }

  public synchronized void closeSession(boolean closeOwnedTabs) {
    // Returns early when not attached, so closing never triggers an attach.
    if (!initialized) return;
    try {
      command(
          "session.detach",
          Map.of("closeOwnedTabs", closeOwnedTabs),
          Math.min(config.getDefaultTimeout(), 10_000));
    } catch (RuntimeException e) {
      // Control exceptions propagate; other failures are only logged. In every case the finally
      // block clears the attach state.
      if (e instanceof RuntimeExecutionControl.ControlException) {
        throw e;
      }
      Log.warn(
          "BrowserContextManager",
          "Unable to detach browser extension session '" + sessionId + "': " + e.getMessage());
    } finally {
      initialized = false;
      browserName = requestedBrowserName;
      clientId = null;
      currentTabId = null;
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public BrowserConfig getConfig() {
    return config;
  }

  public boolean isPersistentProfile() {
    // Persistent exactly when a profile id was configured.
    return profileId != null;
  }

  public String getProfileId() {
    return profileId;
  }

  public String getBrowserName() {
    return browserName;
  }

  public Path getProfileDirectory() {
    // Always null for this backend.
    return null;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getClientId() {
    // Reading the client id or the tab id triggers an attach if needed.
    ensureInitialized();
    return clientId;
  }

  public Integer getCurrentTabId() {
    ensureInitialized();
    return currentTabId;
  }

  private void ensureInitialized() {
    if (!initialized) initialize();
  }

  private boolean launchDefaultProfileWhenAbsent() {
    // Launches only when the config allows it, a browser name was requested, and no connected
    // client already matches.
    if (!config.isLaunchDefaultProfileIfAbsent()
        || requestedBrowserName == null
        || hasMatchingClient()) {
      return false;
    }
    BrowserExecutionScope.effect(
        "browser.launch",
        Map.of("browserName", requestedBrowserName),
        () -> {
          browserLauncher.launchDefaultProfile(requestedBrowserName, extensionWakeUrl());
          return Boolean.TRUE;
        });
    return true;
  }

  /**
   * Browser names match case-insensitively. The profile has to match exactly only when one was
   * configured.
   */
  private boolean hasMatchingClient() {
    for (Map<String, Object> client : bridge.listClients()) {
      String connectedBrowser = stringOrNull(client.get("browserName"));
      String connectedProfile = stringOrNull(client.get("profileId"));
      if (!requestedBrowserName.equalsIgnoreCase(connectedBrowser)) continue;
      if (profileId != null && !profileId.equals(connectedProfile)) continue;
      return true;
    }
    return false;
  }

  private String extensionWakeUrl() {
    return bridge.getBaseUrl() + "/wake";
  }

  /**
   * At least 1 ms, so a zero or negative default still gives a valid duration.
   */
  private Duration timeout() {
    return Duration.ofMillis(Math.max(1, config.getDefaultTimeout()));
  }

  private void updateCurrentTab(Object rawResult) {
    if (rawResult instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> result = (Map<String, Object>) rawResult;
      updateCurrentTab(result);
    }
  }

  private void updateCurrentTab(Map<String, Object> result) {
    // tabId is preferred over activeTabId. When both are absent the previous tab stays current.
    Integer tabId = optionalInteger(result.get("tabId"));
    if (tabId == null) tabId = optionalInteger(result.get("activeTabId"));
    if (tabId != null) currentTabId = tabId;
  }

  private static byte[] decodeBase64Image(String value) {
    String normalized = value;
    int comma = normalized.indexOf(',');
    // Strips a data-URL prefix, e.g. "data:image/png;base64,AAAA" becomes "AAAA". The basic
    // decoder throws IllegalArgumentException on characters outside the base64 alphabet, including
    // line breaks.
    if (normalized.startsWith("data:") && comma >= 0) normalized = normalized.substring(comma + 1);
    return Base64.getDecoder().decode(normalized);
  }

  private static Map<String, Object> requireMap(Object value, String message) {
    if (value instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> result = (Map<String, Object>) value;
      return result;
    }
    throw new ExtensionCommandException("INVALID_EXTENSION_RESPONSE", message);
  }

  private static String requireString(Map<String, Object> map, String key) {
    Object value = map.get(key);
    // Any non-null value is accepted and converted with toString, so a numeric value also passes.
    if (value == null)
      throw new ExtensionCommandException(
          "INVALID_EXTENSION_RESPONSE", "Browser extension response is missing " + key);
    return value.toString();
  }

  private static Integer optionalInteger(Object value) {
    // Numbers are truncated, e.g. 7.9 gives 7. Numeric strings such as "12" are parsed, and any
    // other value gives null.
    if (value instanceof Number) return ((Number) value).intValue();
    if (value != null)
      try {
        return Integer.parseInt(value.toString());
      } catch (NumberFormatException ignored) {
      }
    return null;
  }

  private static Map<String, ElementRef> parseRefs(Object rawRefs) {
    if (!(rawRefs instanceof Map)) return Collections.emptyMap();
    Map<String, ElementRef> result = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : ((Map<?, ?>) rawRefs).entrySet()) {
      // Entries with a null key, a non-map value or no selector are skipped. Role defaults to
      // "generic", and insertion order is kept.
      if (entry.getKey() == null || !(entry.getValue() instanceof Map)) continue;
      Map<?, ?> raw = (Map<?, ?>) entry.getValue();
      String selector = stringOrNull(raw.get("selector"));
      if (selector == null) continue;
      result.put(
          entry.getKey().toString(),
          new ElementRef(
              stringOrDefault(raw.get("role"), "generic"),
              stringOrNull(raw.get("name")),
              selector,
              optionalInteger(raw.get("nth")),
              stringOrNull(raw.get("tagName")),
              stringOrNull(raw.get("id")),
              stringOrNull(raw.get("nameAttr"))));
    }
    return result;
  }

  private static String stringOrNull(Object value) {
    return value != null ? value.toString() : null;
  }

  private static String stringOrDefault(Object value, String fallback) {
    return value != null ? value.toString() : fallback;
  }
}
