package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Keeps the device awake while tasks started from an alarm run. acquireLock takes a wake lock
 * and returns its id; each task adds itself to that id and releases it when done, and the wake
 * lock is let go when no task holds it any more. Unknown ids (such as 0, a request not started
 * by an alarm) are ignored.
 */
public class WakeLockManager {
    private static final WakeLockManager INSTANCE = new WakeLockManager();

    private final SparseArray<PowerManager.WakeLock> locks = new SparseArray<>();
    private final SparseIntArray taskCounts = new SparseIntArray();
    private int lastId;

    public static WakeLockManager instance() {
        return INSTANCE;
    }

    public synchronized int acquireLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VerveAdSDK:task");
        lock.acquire();
        int id = ++lastId;
        locks.put(id, lock);
        taskCounts.put(id, 1);
        return id;
    }

    public synchronized void addNewLockedTask(int lockId) {
        if (locks.get(lockId) != null) {
            taskCounts.put(lockId, taskCounts.get(lockId) + 1);
        }
    }

    public synchronized void releaseLock(int lockId) {
        if (locks.get(lockId) != null) {
            int count = taskCounts.get(lockId) - 1;
            if (count <= 0) {
                forceReleaseLock(lockId);
            } else {
                taskCounts.put(lockId, count);
            }
        }
    }

    public synchronized void forceReleaseLock(int lockId) {
        PowerManager.WakeLock lock = locks.get(lockId);
        if (lock != null) {
            if (lock.isHeld()) {
                lock.release();
            }
            locks.remove(lockId);
            taskCounts.delete(lockId);
        }
    }
}
