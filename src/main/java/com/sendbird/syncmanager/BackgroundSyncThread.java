/*
 * Thread base class that carries a sync state (init, running, paused or finished), which
 * subclasses set and other code reads.
 */
package com.sendbird.syncmanager;

class BackgroundSyncThread extends Thread {

    enum SyncState {
        INIT,
        RUNNING,
        PAUSED,
        FINISHED,
    }

    SyncState mSyncState;

    SyncState getSyncState() {
        return mSyncState;
    }

    void setSyncState(SyncState syncState) {
        mSyncState = syncState;
    }
}
