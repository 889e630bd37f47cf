/*
 * Checked exception with its own type so callers can catch it apart; constructors forward message
 * and cause to Exception unchanged.
 */
package com.mivalio.commonutils;

public class TallyResponseException extends Exception {

    public TallyResponseException() {
        super();
    }

    public TallyResponseException(String message) {
        super(message);
    }

    public TallyResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public TallyResponseException(Throwable cause) {
        super(cause);
    }
}
