/*
 * Keeps a run's variables in one insertion-ordered map: setting a name again replaces its value, a
 * missing name reads as null, and getVariables returns the live map itself, not a copy.
 */
package soltenix.interfaces.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/** The variables of one run, shared by its steps. */
public class ExecutionContext {
    private final Map<String, Object> variables = new LinkedHashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
