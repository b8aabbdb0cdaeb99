/*
 * Runs a nested TaskExecutor only when the TaskContext holds Boolean true under the given key;
 * otherwise it reports a skipped success. The flag is read when execute runs, so the task that
 * stores it must have run earlier in the same context.
 */
package pl.dorrania.bootstrap.task.impl;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskExecutor;
import pl.dorrania.bootstrap.task.TaskResult;

public class ConditionalTask implements Task {

    private final String conditionKey;
    private final TaskExecutor conditionalExecutor;

    public ConditionalTask(String conditionKey, TaskExecutor conditionalExecutor) {
        this.conditionKey = conditionKey;
        this.conditionalExecutor = conditionalExecutor;
    }

    @Override
    public String getName() {
        return "Conditional: " + conditionKey;
    }

    @Override
    public TaskResult execute(TaskContext context) {
        // A missing key falls back to false, and any non-Boolean value is also treated as false,
        // so a wrongly typed entry skips the nested tasks without an error.
        Object conditionObj = context.get(conditionKey).orElse(false);
        boolean condition = conditionObj instanceof Boolean ? (boolean) conditionObj : false;
        if (condition) {
            Log.println("Condition '" + conditionKey + "' is true, executing conditional tasks");
            boolean success = conditionalExecutor.execute();
            // The nested executor's boolean outcome maps directly onto this task's success or
            // failure.
            return success ? TaskResult.success("Conditional tasks completed") : TaskResult.failure("Conditional tasks failed");
        } else {
            Log.println("Condition '" + conditionKey + "' is false, skipping conditional tasks");
            return TaskResult.success("Conditional tasks skipped");
        }
    }

    @Override
    public double getWeight() {
        return 0.1;
    }
}
