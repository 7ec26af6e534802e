/*
 * Stand-in for the host platform: wraps a task so that it runs with the request context of the
 * thread that wrapped it.
 */
package kd.bos.thread;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static Runnable wrapRunnable(Runnable task) {
        RequestContext context = RequestContext.get();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(previous);
            }
        };
    }
}
