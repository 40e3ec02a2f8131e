package com.jalvetix.jalvetix.util.exceptions;

import com.jalvetix.jalvetix.util.model.ErrorModel;
import com.jalvetix.jalvetix.webservice.AppConfig;

/**
 * The Class GrpApiException.
 */
public class GrpApiException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;
    
    /** The er. */
    public ErrorModel er;

    /**
     * Instantiates a new grp api exception.
     *
     * @param er the er
     */
    public GrpApiException (ErrorModel er) {
        // er must be non-null. Its message becomes this exception's message, and the stack trace
        // below is printed whatever the debug flag says.
        super(er.getMessage());
        this.er = er;
        printStackTrace();
    }

    /**
     * Instantiates a new grp api exception.
     *
     * @param er the er
     * @param e the e
     */
    public GrpApiException (ErrorModel er, Exception e) {
        // Uses the error code as the message. e is not kept as the cause.
        super(er.getCode());
        this.er = er;
        printStackTrace(e);
    }
    
    /**
     * Print stack trace.
     *
     * @param e the e
     */
    public void printStackTrace(Exception e) {
        // The given exception is printed only when debug is enabled.
        if ( AppConfig.getInstance().getDEBUG_ENABLED() ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Instantiates a new grp api exception.
     *
     * @param e the e
     */
    public GrpApiException (Exception e) {
        // No message and no cause; er stays null.
        printStackTrace(e);
    }
    
}
