package soltenix.interfaces.engine;

/** Control flow of a run: a stopped run unwinds its step with ControlException. */
public final class RuntimeExecutionControl {
    private RuntimeExecutionControl() {}

    /** Thrown instead of acting once the run has been stopped; never turned into a step failure. */
    public static class ControlException extends RuntimeException {
        public ControlException(String message) {
            super(message);
        }
    }
}
