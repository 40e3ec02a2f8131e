package com.jalvetix.jalvetix.util.exceptions;

/**
 * The Class NetworkException.
 */
public class NetworkException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -1368471082402708815L;
    
    /**
     * Instantiates a new network exception.
     *
     * @param e the e
     */
    public NetworkException (Exception e) {
        // The cause is neither printed nor attached, so getMessage() and getCause() both return
        // null.
        printStackTrace(e);
    }
    
    /**
     * Ignores the exception; nothing is printed.
     *
     * @param e the e
     */
    public void printStackTrace(Exception e) {
    }

}
