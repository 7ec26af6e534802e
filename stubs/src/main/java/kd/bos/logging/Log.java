/*
 * Stand-in for the host platform: a logger with {} placeholders.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);
}
