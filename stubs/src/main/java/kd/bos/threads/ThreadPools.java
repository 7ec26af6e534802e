/*
 * Stand-in for the host platform: runs a task once on a background thread, with the caller's
 * request context.
 */
package kd.bos.threads;

import kd.bos.thread.ThreadLifeCycleManager;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(ThreadLifeCycleManager.wrapRunnable(task), name);
        thread.setDaemon(true);
        thread.start();
    }
}
