package soltenix.interfaces.util;

import soltenix.browser.bridge.ExtensionCommandException;

import java.util.List;

/** Texts about failures that are safe to log. */
public final class FailureDiagnostics {
    private static final String MASK = "***";

    private FailureDiagnostics() {}

    /** Masks each given secret and the credentials written into URLs (scheme://user:password@). */
    public static String redact(String text, List<String> secrets) {
        if (text == null) return null;
        String result = text;
        if (secrets != null) {
            for (String secret : secrets) {
                if (secret != null && !secret.isEmpty()) result = result.replace(secret, MASK);
            }
        }
        return result.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/\\s:@]+:[^/\\s@]*@", "$1" + MASK + ":" + MASK + "@");
    }

    /** The failure's type and message, with the code of an ExtensionCommandException. */
    public static String describe(Throwable failure) {
        if (failure == null) return "unknown failure";
        String code = failure instanceof ExtensionCommandException
            ? " [" + ((ExtensionCommandException) failure).getCode() + "]" : "";
        return failure.getClass().getSimpleName() + code + ": " + redact(failure.getMessage(), null);
    }
}
