package utilities;

/**
 * Writes the program's log entries to standard output, one line each.
 */
public class MultiLogger {

    public static void log(MultiLoggerLevel level, String message) {
        System.out.println("[" + level + "] " + message);
    }

    // Logs the message, then the exception's stack trace.
    public static void logException(MultiLoggerLevel level, String message, Throwable throwable) {
        log(level, message);
        throwable.printStackTrace(System.out);
    }
}
