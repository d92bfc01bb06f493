/*
 * Wraps a task in a Callable that logs any exception and returns null instead of throwing.
 * Failures therefore surface as a null result.
 */
package com.sendbird.syncmanager;

import java.util.concurrent.Callable;

abstract class JobTask<T> {
    abstract T call() throws Exception;

    public final Callable<T> getCallable() {
        return new Callable<T>() {
            @Override
            public T call() {
                T data = null;

                try {
                    data = JobTask.this.call();
                } catch (Exception e) {
                    Logger.d(e);
                }

                return data;
            }
        };
    }
}
