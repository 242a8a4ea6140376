package soltenix.browser.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/** Base of the web step executors: resolves a step's parameters and hands them to executeWeb. */
public abstract class BaseWebExecutor {
    protected abstract String getOperationTypeIdentifier();

    protected abstract StepResult executeWeb(Step step, ExecutionContext execution, Map<String, Object> params);

    /** The entry an engine calls for a step of this executor's operation type. */
    public StepResult execute(Step step, ExecutionContext execution) {
        Log.debug(getClass().getSimpleName(), "Executing " + getOperationTypeIdentifier() + " at " + step.getOperationPath());
        return executeWeb(step, execution, step.getOperation().resolveParameters(execution.getVariables()));
    }

    protected static String text(Map<String, Object> params, String key, String fallback) {
        Object value = params.get(key);
        return value != null ? value.toString() : fallback;
    }

    /** Accepts numbers and their text forms ("20"); anything else gives the default. */
    protected static int integer(Map<String, Object> params, String key, int fallback) {
        Object value = params.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Accepts booleans and the text forms "true" and "false", in any case. */
    protected static boolean bool(Map<String, Object> params, String key, boolean fallback) {
        Object value = params.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        return value != null ? Boolean.parseBoolean(value.toString().trim()) : fallback;
    }
}
