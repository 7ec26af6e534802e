/*
 * Stand-in for the host platform: unique long ids for this JVM.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public final class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
