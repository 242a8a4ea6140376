package soltenix.browser.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Locates an element for the extension. */
public final class ElementTarget {
    private final String strategy;
    private final String value;

    private ElementTarget(String strategy, String value) {
        this.strategy = strategy;
        this.value = value;
    }

    public static ElementTarget css(String selector) {
        return new ElementTarget("css", selector);
    }

    /** The locator map sent with a command, e.g. {strategy: css, selector: "#main"}. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("strategy", strategy);
        map.put("selector", value);
        return map;
    }
}
