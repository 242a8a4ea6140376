package soltenix.interfaces.model;

/** One step of a task: its operation and where it stands in the task file. */
public class Step {
    private final Operation operation;
    private final String operationPath;

    public Step(Operation operation, String operationPath) {
        this.operation = operation;
        this.operationPath = operationPath;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getOperationPath() {
        return operationPath;
    }
}
