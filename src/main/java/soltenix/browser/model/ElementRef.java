package soltenix.browser.model;

/** An element named in an ARIA snapshot, with what locates it on the page. */
public final class ElementRef {
    private final String role;
    private final String name;
    private final String selector;
    private final Integer nth;
    private final String tagName;
    private final String id;
    private final String nameAttr;

    public ElementRef(String role, String name, String selector, Integer nth, String tagName, String id,
                      String nameAttr) {
        this.role = role;
        this.name = name;
        this.selector = selector;
        this.nth = nth;
        this.tagName = tagName;
        this.id = id;
        this.nameAttr = nameAttr;
    }
}
