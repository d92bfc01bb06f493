/*
 * Thin guard around an ExecutorService. Tasks are submitted only while it is enabled, meaning it
 * is non-null and neither shut down nor terminated. Once it is disabled, addTask throws and
 * shutdownNow returns an empty list.
 */
package com.sendbird.syncmanager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class NewTaskQueue {
    private final ExecutorService executorService;

    public <T> Future<T> addTask(Callable<T> callable) {
        // A null executor also counts as disabled, so this throws rather than dereferencing null.
        if (!isEnable()) {
            throw new RuntimeException("Task has been terminated");
        } else {
            return executorService.submit(callable);
        }
    }

    public void shutdown() {
        if (isEnable()) {
            executorService.shutdown();
        }
    }

    public List<Runnable> shutdownNow() {
        return isEnable() ? executorService.shutdownNow() : Collections.emptyList();
    }

    public boolean isEnable() {
        return executorService != null && !executorService.isShutdown() && !executorService.isTerminated();
    }

    public NewTaskQueue(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
