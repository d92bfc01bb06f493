/*
 * Lazily created singleton, built through the holder idiom, that runs DBJobTasks on a fixed pool
 * of ten threads. Each task receives the current user id as its key. When no user id is set,
 * addTask reports an error through onResult and returns null. addTaskAndGet waits for the result
 * and turns any failure into null.
 */
package com.sendbird.syncmanager;

import android.text.TextUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class SyncManagerDb {
    private static final class SyncManagerDbHolder {
        private static final SyncManagerDb INSTANCE = new SyncManagerDb();
    }

    public static SyncManagerDb getInstance() {
        return SyncManagerDb.SyncManagerDbHolder.INSTANCE;
    }

    private final NewTaskQueue dbTaskQueue;

    private SyncManagerDb() {
        this.dbTaskQueue = new NewTaskQueue(Executors.newFixedThreadPool(10));
    }

    static <T> Future<T> addTask(DBJobTask<T> task) {
        String key = SendBirdSyncManager.getInstance().getUserId();
        if (TextUtils.isEmpty(key)) {
            // The callback still fires on this path, so listeners get an error instead of silence.
            task.onResult(null, SyncManagerError.getException(810100));
            return null;
        } else {
            return getInstance()
                    .dbTaskQueue
                    .addTask(task.getCallable(key));
        }
    }

    static <T> T addTaskAndGet(DBJobTask<T> task) {
        try {
            final Future<T> future = addTask(task);
            // A null future means no user id, so this returns at once; otherwise get blocks the
            // caller.
            return null == future ? null : future.get();
        } catch (Exception e) {
            Logger.d(e);
        }
        return null;
    }
}
