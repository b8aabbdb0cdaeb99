/*
 * Runs a list of tasks one after another on a shared TaskContext and turns their weights into
 * overall progress. addTask appends a task and adds its weight to the total; execute checks
 * cancellation before each task, reports progress as completed weight over total weight, and stops
 * at the first failure or exception with an alert. executeAsync runs the same loop on the
 * context's IO executor.
 */
package pl.dorrania.bootstrap.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.ui.IController;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;

public class TaskExecutor {
    private final TaskContext context;
    private final List<Task> tasks;
    /**
     * Sum of weights from addTask, the denominator of every progress fraction.
     */
    private double totalWeight;
    private double completedWeight;

    public TaskExecutor(TaskContext context) {
        this.context = context;
        this.tasks = new ArrayList<>();
        this.totalWeight = 0;
        this.completedWeight = 0;
    }

    public TaskExecutor addTask(Task task) {
        tasks.add(task);
        totalWeight += task.getWeight();
        return this;
    }

    public CompletableFuture<Boolean> executeAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return execute();
            } catch (Exception e) {
                // execute handles per-task errors itself; this catches what escapes it, such as
                // failures from the UI controller, and completes the future with false instead of
                // exceptionally.
                Log.error("Task execution failed", e);
                AlertUtils.displayException("Fatal error", "Bootstrap task execution failed", e);
                return false;
            }
        }, context.getIoExecutor());
    }

    public boolean execute() {
        IController controller = context.getUserInterface().getController();
        controller.startProgress();
        for (Task task : tasks) {
            try {
                context.checkCancellation();

                Log.println("Executing task: " + task.getName());
                // With weights 1, 2 and 1 (total 4), the fraction before each task is 0, 0.25 and
                // 0.75.
                updateProgress(task.getName(), completedWeight / totalWeight);

                TaskResult result = task.execute(context);

                if (result.isSuccess()) {
                    completedWeight += task.getWeight();
                    updateProgress("Completed: " + task.getName(), completedWeight / totalWeight);
                    if (result.getMessage() != null) {
                        Log.println("Task completed: " + task.getName() + " - " + result.getMessage());
                    }
                } else {
                    Log.error("Task failed: " + task.getName() + " - " + result.getMessage());
                    if (result.getException() != null) {
                        AlertUtils.displayException("Task failed: " + task.getName(),
                                result.getMessage(), result.getException());
                    } else {
                        AlertUtils.displayError("Task failed: " + task.getName(),
                                result.getMessage());
                    }
                    return false;
                }

            } catch (InterruptedException e) {
                Log.println("Task execution cancelled: " + task.getName());
                // Restores the interrupt status, which a task that caught and rethrew the
                // interruption may have cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                Log.error("Task execution error: " + task.getName(), e);
                AlertUtils.displayException("Task failed: " + task.getName(), e);
                return false;
            }
        }

        updateProgress("All tasks completed", 1.0);
        controller.endProgress();
        return true;
    }

    private void updateProgress(String status, double progress) {
        // After cancel, no further status or progress is pushed to the UI.
        if (!context.isCancelled()) {
            IController controller = context.getUserInterface().getController();
            controller.setProgressStatus(status);
            controller.setProgress(progress);
        }
    }
}
