package soltenix.browser.bridge;

/** A browser command that failed, with the code the bridge or the extension gave it. */
public class ExtensionCommandException extends RuntimeException {
    private final String code;

    public ExtensionCommandException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
