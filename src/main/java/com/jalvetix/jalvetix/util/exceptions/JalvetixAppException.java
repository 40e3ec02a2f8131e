package com.jalvetix.jalvetix.util.exceptions;

/**
 * The Class JalvetixAppException.
 */
public class JalvetixAppException extends Exception {
	/**
	 * Codes stored in exceptionType. -1 marks an unknown cause.
	 */
	public final static int LOCATION_TIMEOUT = 0;
	public final static int NETWORK_ERROR = 1;
	public final static int PARSE_ERROR = 2;
	public final static int API_ERROR = 3;
	public final static int NULL_CONTEXT = 4;
	public final static int DEFAULT_STORE_NOTFOUND = 5;
	public final static int DEAL_NOT_FOUND = 6;
	public final static int UNKNOWN_EXCEPTION = -1;
    
    /** The exception type. */
    private int exceptionType;

    /**
     * Instantiates a new app exception with a default message for its type.
     *
     * @param EXCEPTION_TYPE the exception type
     */
    public JalvetixAppException (int EXCEPTION_TYPE) {
    	// Only LOCATION_TIMEOUT gets a descriptive message. Any other code gets its number
    	// appended, e.g. 6 gives "Error on APP CODE: 6".
    	this(EXCEPTION_TYPE == LOCATION_TIMEOUT
    			? "Timeout obteniendo la localización"
    			: "Error on APP CODE: "+EXCEPTION_TYPE, EXCEPTION_TYPE);
    }

    /**
     * Instantiates a new app exception.
     *
     * @param message the message
     * @param EXCEPTION_TYPE the exception type
     */
    public JalvetixAppException (String message, int EXCEPTION_TYPE) {
        super(message);
        // The type can still be changed after construction through the setter.
        setExceptionType(EXCEPTION_TYPE);
    }
   

    /**
     * @return the exceptionType
     */
    public int getExceptionType() {
        return exceptionType;
    }

    /**
     * @param exceptionType the exceptionType to set
     */
    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    
    
}
