/*
 * Immutable outcome value, built only through the three factories: success carries a message, and
 * failure carries a message and optionally the exception that caused it.
 */
package pl.dorrania.bootstrap.task;

/**
 * Outcome of a task: success or failure, a message and, for some failures, the cause.
 */
public class TaskResult {
    private final boolean success;
    private final String message;
    private final Exception exception;

    private TaskResult(boolean success, String message, Exception exception) {
        this.success = success;
        this.message = message;
        this.exception = exception;
    }

    public static TaskResult success(String message) {
        return new TaskResult(true, message, null);
    }

    public static TaskResult failure(String message) {
        return new TaskResult(false, message, null);
    }

    public static TaskResult failure(String message, Exception exception) {
        return new TaskResult(false, message, exception);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null for successes and for failures made with the one-argument factory.
     */
    public Exception getException() {
        return exception;
    }
}
