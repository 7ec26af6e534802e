/*
 * Stand-in for the host platform: immutable sets, on Guava.
 */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... values) {
        return ImmutableSet.copyOf(values);
    }
}
