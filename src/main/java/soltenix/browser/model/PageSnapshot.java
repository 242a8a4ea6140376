/*
 * Immutable holder for one ARIA snapshot: the tree text, its map from refs to elements, the page's
 * URL and title, a truncation flag and a node count.
 */
package soltenix.browser.model;

import java.util.Map;

/** An ARIA snapshot of a page: the tree as text and the elements its refs name. */
public final class PageSnapshot {
    private final String tree;
    /**
     * Stored as passed, without a copy, so later changes the caller makes to the map show through.
     */
    private final Map<String, ElementRef> refs;
    private final String url;
    private final String title;
    private final boolean truncated;
    /**
     * Taken as given; this class does not check it against the tree.
     */
    private final int nodeCount;

    public PageSnapshot(String tree, Map<String, ElementRef> refs, String url, String title, boolean truncated,
                        int nodeCount) {
        this.tree = tree;
        this.refs = refs;
        this.url = url;
        this.title = title;
        this.truncated = truncated;
        this.nodeCount = nodeCount;
    }

    public String getTree() {
        return tree;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
