/*
 * Thin facade over java.util.logging in which each tag names a logger; debug maps to FINE, info to
 * INFO and warn to WARNING.
 */
package soltenix.core.logging;

import java.util.logging.Logger;

/** Engine log: each tag is a java.util.logging logger of that name. */
public final class Log {
    private Log() {}

    public static void debug(String tag, String message) {
        Logger.getLogger(tag).fine(message);
    }

    public static void info(String tag, String message) {
        Logger.getLogger(tag).info(message);
    }

    public static void warn(String tag, String message) {
        Logger.getLogger(tag).warning(message);
    }

    /**
     * The message is formatted with String.format before the level check, so it is built even when
     * WARNING is disabled.
     */
    public static void warn(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }
}
