/*
 * Immutable outcome of a step, created only through the success and failure factories, which fix
 * the flag; the message is kept exactly as given, null included.
 */
package soltenix.interfaces.model;

/** The outcome of a step. */
public final class StepResult {
    private final boolean success;
    private final String message;

    private StepResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static StepResult success(String message) {
        return new StepResult(true, message);
    }

    public static StepResult failure(String message) {
        return new StepResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
