/*
 * Declares a named, weighted unit of bootstrap work run against a shared TaskContext.
 */
package pl.dorrania.bootstrap.task;

public interface Task {
    String getName();

    TaskResult execute(TaskContext context) throws Exception;

    default double getWeight() {
        return 1.0;
    }
}
