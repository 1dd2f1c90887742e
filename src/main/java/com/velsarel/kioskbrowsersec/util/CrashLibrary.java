package com.velsarel.kioskbrowsersec.util;

public final class CrashLibrary {

    private CrashLibrary() {
        throw new AssertionError("No instances.");
    }

    /**
     * Log a message with a specific tag and priority.
     *
     * @param priority Priority - is it debug, error, warning, etc...
     * @param tag Tag - which tag does this go to
     * @param message Message - what is the message
     */
    public static void log(int priority, String tag, String message) {
    }

    /**
     * Log a warning
     *
     * @param t Throwable - message to log
     */
    public static void logWarning(Throwable t) {
    }

    /**
     * Log an error
     *
     * @param t Throwable - error to log
     */
    public static void logError(Throwable t) {
    }

}
