/*
 * Fetches JavaFX dependencies through JFXInjection on Java 9 and later, handing it the UI
 * controller first; on Java 8 it does nothing and succeeds.
 */
package pl.dorrania.bootstrap.task.impl;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.task.Task;
import pl.dorrania.bootstrap.task.TaskContext;
import pl.dorrania.bootstrap.task.TaskResult;
import pl.dorrania.bootstrap.utils.JavaVersion;
import pl.dorrania.bootstrap.utils.fx.JFXInjection;

public class DependencyTask implements Task {

    @Override
    public String getName() {
        return "Dependency Download";
    }

    @Override
    public TaskResult execute(TaskContext context) {
        if (JavaVersion.get() >= 9) {
            // The controller is set before getLocalDependencies runs. The success result does not
            // use any return value from the fetch, so this branch always reports success.
            JFXInjection.setController(context.getUserInterface().getController());
            JFXInjection.getLocalDependencies();
            Log.println("Dependencies downloaded successfully");
            return TaskResult.success("JavaFX dependencies downloaded");
        }
        Log.println("Skipping dependency download for Java 8");
        return TaskResult.success("No dependencies needed for Java 8");
    }

    @Override
    public double getWeight() {
        return 2.0;
    }
}
