package soltenix.browser.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/** Base of the web step executors: resolves a step's parameters and hands them to executeWeb. */
public abstract class BaseWebExecutor {
    protected abstract String getOperationTypeIdentifier();

    protected abstract StepResult executeWeb(Step step, ExecutionContext execution, Map<String, Object> p);

    /** The entry an engine calls for a step of this executor's operation type. */
    public StepResult execute(Step step, ExecutionContext execution) {
        Log.debug(getClass().getSimpleName(), "Executing " + getOperationTypeIdentifier() + " at " + step.getOperationPath());
        return executeWeb(step, execution, step.getOperation().resolveParameters(execution.getVariables()));
    }

    protected static String text(Map<String, Object> p, String key, String def) {
        Object value = p.get(key);
        return value != null ? value.toString() : def;
    }

    /** Accepts numbers and their text forms ("20"); anything else gives the default. */
    protected static int integer(Map<String, Object> p, String key, int def) {
        Object value = p.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Accepts booleans and the text forms "true" and "false", in any case. */
    protected static boolean bool(Map<String, Object> p, String key, boolean def) {
        Object value = p.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        return value != null ? Boolean.parseBoolean(value.toString().trim()) : def;
    }
}
