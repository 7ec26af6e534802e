/*
 * Stand-in for the host platform's distributed lock: one lock per name in this JVM.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One ReentrantLock per name, in this JVM only; close unlocks if held.
 */
public final class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
    }

    @Override
    public void close() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
