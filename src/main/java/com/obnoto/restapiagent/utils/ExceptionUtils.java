/*
 * Converts any throwable to an unchecked exception, returning RuntimeExceptions unchanged and
 * wrapping all others.
 */
package com.obnoto.restapiagent.utils;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static RuntimeException asRuntimeException(Throwable error) {
        return (error instanceof RuntimeException) ? (RuntimeException) error : new RuntimeException(error);
    }

}
