/*
 * Stand-in for the host: a browser with this library's extension installed, which this machine
 * lacks and which is not rebuilt here. It is started like a browser, on the bridge's /wake URL,
 * opens that page in its first tab, connects to the bridge as the extension would and answers
 * each command with real work: HtmlUnit windows are its tabs (ids, history, titles, URLs, the
 * page's JavaScript), the ARIA tree is built from the DOM, and a screenshot is a plain PNG of the
 * page's visible text drawn with java.awt (no renderer). It exits when the bridge goes away.
 *
 * Usage: java -cp <test classpath> ExtensionStandIn [--browser chrome] [--profile default] <wake-url>
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import org.htmlunit.Page;
import org.htmlunit.ScriptResult;
import org.htmlunit.TopLevelWindow;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlPage;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, String> ROLES = Map.ofEntries(
        Map.entry("button", "button"), Map.entry("h1", "heading"), Map.entry("h2", "heading"),
        Map.entry("h3", "heading"), Map.entry("h4", "heading"), Map.entry("h5", "heading"),
        Map.entry("h6", "heading"), Map.entry("p", "paragraph"), Map.entry("ul", "list"), Map.entry("ol", "list"),
        Map.entry("li", "listitem"), Map.entry("nav", "navigation"), Map.entry("main", "main"),
        Map.entry("header", "banner"), Map.entry("footer", "contentinfo"), Map.entry("form", "form"),
        Map.entry("table", "table"), Map.entry("tr", "row"), Map.entry("td", "cell"), Map.entry("th", "columnheader"),
        Map.entry("img", "img"), Map.entry("select", "combobox"), Map.entry("textarea", "textbox"),
        Map.entry("option", "option"));
    private static final List<String> NAMED_BY_CONTENT =
        List.of("link", "button", "heading", "paragraph", "listitem", "cell", "columnheader", "option");

    private final WebClient web = new WebClient();
    private final Map<WebWindow, Integer> tabIds = new IdentityHashMap<>();
    private final Map<String, List<WebWindow>> ownedTabs = new HashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String bridge;
    private final String browserName;
    private final String profileId;
    private String clientId;
    private int nextTabId = 1;

    /** A command failure answered with the extension's own code. */
    private static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ExtensionStandIn(String wakeUrl, String browserName, String profileId) {
        this.bridge = wakeUrl.substring(0, wakeUrl.lastIndexOf("/wake"));
        this.browserName = browserName;
        this.profileId = profileId;
        web.getOptions().setThrowExceptionOnScriptError(false);
        web.getOptions().setThrowExceptionOnFailingStatusCode(false);
        web.getOptions().setPrintContentOnFailingStatusCode(false);
        web.getOptions().setCssEnabled(false);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String browser = "chrome";
        String profile = "default";
        String url = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--browser")) browser = args[++i];
            else if (args[i].equals("--profile")) profile = args[++i];
            else url = args[i];
        }
        if (url == null || !url.contains("/wake")) {
            System.err.println("usage: ExtensionStandIn [--browser NAME] [--profile ID] http://127.0.0.1:PORT/wake");
            System.exit(2);
        }
        ExtensionStandIn standIn = new ExtensionStandIn(url, browser, profile);
        standIn.web.getPage(standIn.web.getCurrentWindow(), new WebRequest(new URL(url)));
        standIn.run();
    }

    private void run() throws Exception {
        try {
            connect();
            while (true) {
                HttpResponse<String> poll = http.send(HttpRequest.newBuilder(URI.create(bridge + "/poll?clientId=" + clientId))
                    .timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
                if (poll.statusCode() == 404) connect();
                if (poll.statusCode() != 200) continue;
                Map<?, ?> command = JSON.readValue(poll.body(), Map.class);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("id", command.get("id"));
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> params = (Map<String, Object>) command.get("params");
                    reply.put("result", answer(String.valueOf(command.get("method")), params));
                } catch (Failure failure) {
                    reply.put("error", Map.of("code", failure.code, "message", failure.getMessage()));
                } catch (Exception e) {
                    reply.put("error", Map.of("code", "EXTENSION_ERROR", "message", String.valueOf(e)));
                }
                post("/reply?clientId=" + clientId, reply);
            }
        } catch (IOException bridgeGone) {
            web.close();
            System.exit(0);
        }
    }

    private void connect() throws Exception {
        Map<?, ?> hello = JSON.readValue(post("/connect", Map.of("browserName", browserName, "profileId", profileId)), Map.class);
        clientId = String.valueOf(hello.get("clientId"));
    }

    private String post(String path, Object body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(bridge + path))
            .POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body))).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    private Object answer(String method, Map<String, Object> params) throws Exception {
        switch (method) {
            case "session.attach": return attach(params);
            case "session.detach":
                List<WebWindow> owned = ownedTabs.remove(String.valueOf(params.get("sessionId")));
                if (owned != null && Boolean.TRUE.equals(params.get("closeOwnedTabs"))) {
                    for (WebWindow window : owned) if (tabs().contains(window)) ((TopLevelWindow) window).close();
                }
                return Map.of("detached", true);
            case "tab.navigate": return navigate(tab(params), String.valueOf(params.get("url")));
            case "tab.back": tab(params).getHistory().back(); return info(tab(params));
            case "tab.forward": tab(params).getHistory().forward(); return info(tab(params));
            case "tab.reload":
                WebWindow reloaded = tab(params);
                web.getPage(reloaded, reloaded.getEnclosedPage().getWebResponse().getWebRequest());
                return info(reloaded);
            case "tab.get": return info(tab(params));
            case "tab.list":
                List<Object> list = new ArrayList<>();
                for (WebWindow window : tabs()) list.add(info(window));
                return Map.of("tabs", list);
            case "tab.create":
                WebWindow created = web.openWindow(null, "tab-" + nextTabId);
                navigate(created, String.valueOf(params.getOrDefault("url", "about:blank")));
                if (!Boolean.FALSE.equals(params.get("active"))) web.setCurrentWindow(created);
                return info(created);
            case "tab.activate":
                WebWindow activated = params.containsKey("index") ? byIndex(params.get("index")) : tab(params);
                web.setCurrentWindow(activated);
                return info(activated);
            case "tab.close":
                WebWindow closing = params.containsKey("index") ? byIndex(params.get("index")) : tab(params);
                int closedId = idOf(closing);
                ((TopLevelWindow) closing).close();
                return Map.of("closedTabId", closedId, "activeTabId", idOf(web.getCurrentWindow().getTopWindow()));
            case "tab.wait": return waitForLoad(tab(params), number(params.get("timeoutMs"), 30000));
            case "script.execute": return script(html(tab(params)), params);
            case "screenshot.capture": return screenshot(tab(params), params);
            case "snapshot.capture": return snapshot(html(tab(params)), params);
            default: throw new Failure("UNKNOWN_METHOD", "Unknown command " + method);
        }
    }

    private Object attach(Map<String, Object> params) throws Exception {
        WebWindow tab = null;
        if (Boolean.TRUE.equals(params.get("createNewTab"))) {
            tab = web.openWindow(null, "tab-" + nextTabId);
            ownedTabs.computeIfAbsent(String.valueOf(params.get("sessionId")), id -> new ArrayList<>()).add(tab);
        } else if (params.get("attachUrl") != null) {
            for (WebWindow window : tabs()) if (url(window).equals(params.get("attachUrl"))) tab = window;
            if (tab == null) throw new Failure("TAB_NOT_FOUND", "No tab shows " + params.get("attachUrl"));
        }
        if (tab == null) tab = web.getCurrentWindow().getTopWindow();
        web.setCurrentWindow(tab);
        return Map.of("clientId", clientId, "browserName", browserName, "tabId", idOf(tab));
    }

    private Object navigate(WebWindow tab, String url) {
        Map<String, Object> info;
        try {
            web.getPage(tab, new WebRequest(new URL(url)));
            info = info(tab);
        } catch (IOException | RuntimeException e) {
            // Like a browser, the tab stays on its document and the failure is reported.
            info = info(tab);
            info.put("recoveredNavigationError", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return info;
    }

    private Object waitForLoad(WebWindow tab, int timeoutMs) throws Failure {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (tab.getEnclosedPage() instanceof HtmlPage
            && !"complete".equals(((HtmlPage) tab.getEnclosedPage()).getReadyState())) {
            if (System.currentTimeMillis() > deadline) throw new Failure("TIMEOUT", "Tab " + idOf(tab) + " did not load");
            web.waitForBackgroundJavaScript(50);
        }
        return info(tab);
    }

    private Object script(HtmlPage page, Map<String, Object> params) throws Exception {
        String source = String.valueOf(params.get("source"));
        String body = "expression".equals(params.get("mode")) ? "return (" + source + ");" : source;
        Object arguments = params.getOrDefault("arguments", List.of());
        ScriptResult result = page.executeJavaScript(
            "(function(){" + body + "\n}).apply(null, " + JSON.writeValueAsString(arguments) + ")");
        Object value = ScriptResult.isUndefined(result) ? null : result.getJavaScriptResult();
        if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
            && Math.abs(((Number) value).doubleValue()) < Integer.MAX_VALUE) return ((Number) value).intValue();
        return value == null || value instanceof Number || value instanceof Boolean ? value : value.toString();
    }

    private Object screenshot(WebWindow tab, Map<String, Object> params) throws Exception {
        Page page = tab.getEnclosedPage();
        String text = page instanceof HtmlPage ? ((HtmlPage) page).getVisibleText() : page.getWebResponse().getContentAsString();
        if (params.get("locator") instanceof Map && page instanceof HtmlPage) {
            text = locate((HtmlPage) page, params.get("locator")).getVisibleText();
        }
        List<String> lines = new ArrayList<>();
        for (String line : (text != null ? text : "").split("\n")) {
            for (int i = 0; i < Math.max(1, line.length()); i += 100) lines.add(line.substring(i, Math.min(line.length(), i + 100)));
        }
        int height = Boolean.TRUE.equals(params.get("fullPage")) ? Math.max(600, lines.size() * 16 + 20) : 600;
        // In this stub the image is always 820 pixels wide and 600 high, growing taller only when
        // fullPage is set, whatever the window size; a browser capture follows the real viewport
        // and page size.
        BufferedImage image = new BufferedImage(820, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        for (int i = 0; i < lines.size() && i * 16 + 20 < height; i++) g.drawString(lines.get(i), 10, i * 16 + 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", Base64.getEncoder().encodeToString(png.toByteArray()));
        // Safe for an overview unless the page holds a password field.
        result.put("overviewSafe", !(page instanceof HtmlPage)
            || ((HtmlPage) page).querySelectorAll("input[type=password]").isEmpty());
        return result;
    }

    private Object snapshot(HtmlPage page, Map<String, Object> params) throws Failure {
        DomNode root = params.get("locator") instanceof Map ? locate(page, params.get("locator")) : page.getDocumentElement();
        Snapshot snapshot = new Snapshot(page, number(params.get("maxNodes"), 0));
        snapshot.walk(root, 0);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tree", snapshot.tree.toString());
        result.put("url", url(page.getEnclosingWindow()));
        result.put("title", page.getTitleText());
        result.put("refs", snapshot.refs);
        result.put("truncated", snapshot.truncated);
        result.put("nodeCount", snapshot.refs.size());
        return result;
    }

    /** Walks the DOM in order; an element with a role becomes a node with a ref. */
    private static final class Snapshot {
        final HtmlPage page;
        final int maxNodes;
        final StringBuilder tree = new StringBuilder();
        final Map<String, Object> refs = new LinkedHashMap<>();
        final Map<String, List<DomNode>> matches = new HashMap<>();
        boolean truncated;

        Snapshot(HtmlPage page, int maxNodes) {
            this.page = page;
            this.maxNodes = maxNodes;
        }

        void walk(DomNode node, int depth) {
            if (!(node instanceof DomElement) || !node.isDisplayed() || truncated) return;
            DomElement element = (DomElement) node;
            String role = role(element);
            if (role != null) {
                if (maxNodes > 0 && refs.size() >= maxNodes) {
                    truncated = true;
                    return;
                }
                String ref = "e" + (refs.size() + 1);
                String name = name(element, role);
                tree.append("  ".repeat(depth)).append("- ").append(role)
                    .append(name.isEmpty() ? "" : " \"" + name.replace("\"", "\\\"") + "\"")
                    .append(" [ref=").append(ref).append("]\n");
                refs.put(ref, describe(element, role, name));
                depth++;
            }
            for (DomNode child : element.getChildren()) walk(child, depth);
        }

        Map<String, Object> describe(DomElement element, String role, String name) {
            String tag = element.getTagName().toLowerCase();
            String id = element.hasAttribute("id") ? element.getAttribute("id") : null;
            String nameAttr = element.hasAttribute("name") ? element.getAttribute("name") : null;
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("role", role);
            ref.put("name", name);
            ref.put("tagName", tag);
            ref.put("id", id);
            ref.put("nameAttr", nameAttr);
            if (id != null && id.matches("[A-Za-z][\\w-]*")) {
                ref.put("selector", "#" + id);
            } else {
                String selector = nameAttr != null ? tag + "[name=\"" + nameAttr.replace("\"", "\\\"") + "\"]" : tag;
                ref.put("selector", selector);
                ref.put("nth", matches.computeIfAbsent(selector, s -> new ArrayList<>(page.querySelectorAll(s))).indexOf(element));
            }
            return ref;
        }
    }

    private static String role(DomElement element) {
        if (element.hasAttribute("role")) return element.getAttribute("role");
        String tag = element.getTagName().toLowerCase();
        if (tag.equals("a")) return element.hasAttribute("href") ? "link" : null;
        if (!tag.equals("input")) return ROLES.get(tag);
        String type = element.getAttribute("type").toLowerCase();
        if (type.equals("hidden")) return null;
        if (type.equals("checkbox") || type.equals("radio")) return type;
        // In this stub every other input type becomes textbox, whereas browsers following the HTML
        // accessibility mappings give some of them other roles, such as spinbutton for number,
        // slider for range and searchbox for search.
        return List.of("submit", "button", "reset").contains(type) ? "button" : "textbox";
    }

    private static String name(DomElement element, String role) {
        for (String attribute : List.of("aria-label", "alt", "title", "placeholder")) {
            if (element.hasAttribute(attribute)) return element.getAttribute(attribute).trim();
        }
        if (element.hasAttribute("value") && element.getTagName().equalsIgnoreCase("input")) return element.getAttribute("value");
        if (!NAMED_BY_CONTENT.contains(role)) return "";
        String text = element.getVisibleText().replaceAll("\\s+", " ").trim();
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    private static DomNode locate(HtmlPage page, Object locator) throws Failure {
        String selector = String.valueOf(((Map<?, ?>) locator).get("selector"));
        DomNode found = page.querySelector(selector);
        if (found == null) throw new Failure("ELEMENT_NOT_FOUND", "No element matches " + selector);
        return found;
    }

    private HtmlPage html(WebWindow tab) throws Failure {
        if (tab.getEnclosedPage() instanceof HtmlPage) return (HtmlPage) tab.getEnclosedPage();
        throw new Failure("UNSUPPORTED_PAGE_URL", "The extension cannot read " + url(tab));
    }

    private List<TopLevelWindow> tabs() {
        return web.getTopLevelWindows();
    }

    private WebWindow tab(Map<String, Object> params) throws Failure {
        if (params.get("tabId") == null) return web.getCurrentWindow().getTopWindow();
        for (WebWindow window : tabs()) if (idOf(window) == number(params.get("tabId"), -1)) return window;
        throw new Failure("TAB_NOT_FOUND", "No open tab has id " + params.get("tabId"));
    }

    private WebWindow byIndex(Object index) throws Failure {
        int position = number(index, -1);
        if (position < 0 || position >= tabs().size()) throw new Failure("TAB_NOT_FOUND", "No open tab at index " + index);
        return tabs().get(position);
    }

    private int idOf(WebWindow window) {
        return tabIds.computeIfAbsent(window, w -> nextTabId++);
    }

    private Map<String, Object> info(WebWindow tab) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("tabId", idOf(tab));
        info.put("url", url(tab));
        info.put("title", tab.getEnclosedPage() instanceof HtmlPage ? ((HtmlPage) tab.getEnclosedPage()).getTitleText() : "");
        info.put("active", tab == web.getCurrentWindow().getTopWindow());
        return info;
    }

    private static String url(WebWindow tab) {
        Page page = tab.getEnclosedPage();
        return page != null ? page.getUrl().toString() : "about:blank";
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
