/*
 * Checked exception for an invalid session; its four constructors pass message and cause straight
 * to Exception, so callers must catch or declare it.
 */
package com.mivalio.commonutils;

public class TallyInvalidSessionException extends Exception {

    public TallyInvalidSessionException() {
        super();
    }

    public TallyInvalidSessionException(String message) {
        super(message);
    }

    public TallyInvalidSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TallyInvalidSessionException(Throwable cause) {
        super(cause);
    }

}
