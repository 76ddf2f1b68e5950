package utilities;

/**
 * Severity of a MultiLogger entry.
 */
public enum MultiLoggerLevel {
    DEBUG, INFO, WARNING, SEVERE, EXCEPTION
}
