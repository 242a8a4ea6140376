package soltenix.interfaces.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a step does: its operation type (such as "web.get") and its parameters. */
public class Operation {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");
    private final String operationType;
    private final Map<String, Object> parameters;

    public Operation(String operationType, Map<String, Object> parameters) {
        this.operationType = operationType;
        this.parameters = parameters != null ? parameters : Map.of();
    }

    public String getOperationType() {
        return operationType;
    }

    /**
     * The parameters with each value written as "${name}" replaced by that variable's object; a
     * reference to a missing variable stays as written.
     */
    public Map<String, Object> resolveParameters(Map<String, Object> variables) {
        Map<String, Object> resolved = new LinkedHashMap<>(parameters);
        for (Map.Entry<String, Object> entry : resolved.entrySet()) {
            if (!(entry.getValue() instanceof String) || variables == null) continue;
            Matcher reference = VARIABLE.matcher(((String) entry.getValue()).trim());
            if (reference.matches() && variables.containsKey(reference.group(1))) {
                entry.setValue(variables.get(reference.group(1)));
            }
        }
        return resolved;
    }
}
