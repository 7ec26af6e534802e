/*
 * Stand-in for the host platform: loggers on java.util.logging, {} placeholders filled in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, String.valueOf(throwable.getMessage()), throwable);
            }

            private void log(Level level, String message, Object... args) {
                if (logger.isLoggable(level)) {
                    logger.log(level, fill(message, args));
                }
            }
        };
    }

    static String fill(String message, Object... args) {
        StringBuilder builder = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            builder.append(message, from, at).append(arg);
            from = at + 2;
        }
        return builder.append(message.substring(from)).toString();
    }
}
