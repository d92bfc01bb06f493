/*
 * Turns a task that takes a key into a Callable that never throws. Any failure reaches onResult as
 * a SendBirdException, along with whatever data was produced, and the Callable returns that data.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.SendBirdException;

import java.util.concurrent.Callable;

abstract class DBJobTask<T> {
    public abstract T call(String key) throws Exception;

    public void onResult(T data, SendBirdException e) {}

    public final Callable<T> getCallable(String key) {
        return new Callable<T>() {
            @Override
            public T call() {
                T data = null;
                SendBirdException exception = null;

                try {
                    data = DBJobTask.this.call(key);
                } catch (SendBirdException sendBirdException) {
                    exception = sendBirdException;
                } catch (Exception otherException) {
                    // Other failures are wrapped, so onResult always receives a SendBirdException.
                    exception = SyncManagerError.getException(810001, otherException);
                }

                // Runs on the executing thread before the Callable returns; data stays null if
                // call threw.
                DBJobTask.this.onResult(data, exception);
                return data;
            }
        };
    }
}
