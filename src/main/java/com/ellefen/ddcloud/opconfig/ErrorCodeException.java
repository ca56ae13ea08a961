package com.ellefen.ddcloud.opconfig;

/**
 * Same as an exception but with a custom error code that is easily fetched.
 *
 */
public class ErrorCodeException extends Exception {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructors. There is no setter.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public ErrorCodeException(String errorCode, String message) {
        super(message);
        this.code = errorCode;
    }

    public ErrorCodeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.code = errorCode;
    }

}
