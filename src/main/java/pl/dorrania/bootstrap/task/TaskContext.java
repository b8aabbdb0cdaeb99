/*
 * Carries the state that every task receives: fixed paths, the user interface, download and IO
 * executors and the force-update flag, plus fields tasks fill in for later ones, such as parsed
 * config data and the last mirror and config host that worked. A string-keyed map holds any other
 * values passed between tasks. Cancellation is a volatile flag set by cancel and polled through
 * checkCancellation, which also reacts to thread interruption.
 */
package pl.dorrania.bootstrap.task;

import org.json.JSONObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import pl.dorrania.bootstrap.IUserInterface;

public class TaskContext {
    /**
     * Untyped store behind put and get; a later put with the same key replaces the value.
     */
    private final Map<String, Object> data;
    private final Path workingDirectory;
    private final Path launcherDirectory;
    private final Path librariesDirectory;
    private final Path launcherJar;
    private final Path launcherData;
    private final IUserInterface userInterface;
    private final ExecutorService downloadExecutor;
    private final ExecutorService ioExecutor;
    private final boolean forceUpdate;
    /**
     * volatile so a cancel from another thread is seen by the thread running tasks.
     */
    private volatile boolean cancelled;
    /**
     * Null until a task calls setConfigData.
     */
    private JSONObject configData;
    private String lastWorkingMirror;
    private String lastWorkingConfigHost;

    public TaskContext(Path workingDirectory, Path launcherDirectory, Path librariesDirectory,
                       Path launcherJar, Path launcherData, IUserInterface userInterface,
                       ExecutorService downloadExecutor, ExecutorService ioExecutor,
                       boolean forceUpdate) {
        this.workingDirectory = workingDirectory;
        this.launcherDirectory = launcherDirectory;
        this.librariesDirectory = librariesDirectory;
        this.launcherJar = launcherJar;
        this.launcherData = launcherData;
        this.userInterface = userInterface;
        this.downloadExecutor = downloadExecutor;
        this.ioExecutor = ioExecutor;
        this.forceUpdate = forceUpdate;
        this.data = new HashMap<>();
        this.cancelled = false;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public Path getLauncherDirectory() {
        return launcherDirectory;
    }

    public Path getLibrariesDirectory() {
        return librariesDirectory;
    }

    public Path getLauncherJar() {
        return launcherJar;
    }

    public Path getLauncherData() {
        return launcherData;
    }

    public IUserInterface getUserInterface() {
        return userInterface;
    }

    public ExecutorService getDownloadExecutor() {
        return downloadExecutor;
    }

    public ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public JSONObject getConfigData() {
        return configData;
    }

    public void setConfigData(JSONObject configData) {
        this.configData = configData;
    }

    public String getLastWorkingMirror() {
        return lastWorkingMirror;
    }

    public void setLastWorkingMirror(String lastWorkingMirror) {
        this.lastWorkingMirror = lastWorkingMirror;
    }

    public String getLastWorkingConfigHost() {
        return lastWorkingConfigHost;
    }

    public void setLastWorkingConfigHost(String lastWorkingConfigHost) {
        this.lastWorkingConfigHost = lastWorkingConfigHost;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(String key) {
        // The cast is unchecked: the Optional is empty for a missing key or a stored null, and a
        // value of the wrong type only fails with ClassCastException where the caller uses it.
        return Optional.ofNullable((T) data.get(key));
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Lets long-running tasks stop between steps by throwing, which TaskExecutor treats as
     * cancellation.
     */
    public void checkCancellation() throws InterruptedException {
        // isInterrupted leaves the thread's interrupt flag set, so later blocking calls still see
        // it.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Operation cancelled");
        }
    }
}
