// Stand-in for the consent SDK's internals (not served here): runs the SDK's tasks one at a time off the main thread.
package com.gartetro.iab.internal.tasks.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private ExecutorService executor;

    public synchronized void addTask(Runnable task) {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
    }
}
