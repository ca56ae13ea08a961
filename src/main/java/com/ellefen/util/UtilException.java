package com.ellefen.util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Internal exception used by the utilities to communicate the fact
 * that an unexpected error occurred with in a utility routine.
 */
public class UtilException extends Exception
{
    private static String footprint = "$Revision$";

    private int reason;
    private boolean socketGenerated;

    /** Static message resouces for localized messages */
    private static UtilLocalMessages messages;
    /**
     * Runs at class initialization. If the bundle is missing, this class cannot be initialized.
     */
    static
    {
        ResourceBundle resource = ResourceBundle.getBundle("com.ellefen.util.UtilLocal");
        messages = new UtilLocalMessages ();
        messages.setResourceBundle( resource );
    }
    
    public UtilException(Exception e, int reason, String messageParameters[])
    {
        super(getLocalizedReason(reason, messageParameters));
        this.reason = reason;
	initCause(e);
    }

    public UtilException(Exception e, int reason, String messageParameter)
    {
        super(getLocalizedReason(reason, messageParameter));
        this.reason = reason;
	initCause(e);
    }

    public UtilException(Exception e, int reason)
    {
        super(getLocalizedReason(reason, (String[])null));
        this.reason = reason;
	initCause(e);
    }


    public UtilException(int reason, String[] messageParameters)
    {
        super(getLocalizedReason(reason, messageParameters));
	this.reason = reason;
    }

    public UtilException(int reason, String messageParameter)
    {
        super(getLocalizedReason(reason, messageParameter));
	this.reason = reason;
    }

    public UtilException(int reason, String messageParameter, boolean socketGenerated)
    {
        super(getLocalizedReason(reason, messageParameter));
	this.socketGenerated = socketGenerated;
	this.reason = reason;
    }				  
    
    public UtilException(int reason)
    {
        super(getLocalizedReason(reason, (String[])null));
	this.reason = reason;
    }

    public UtilException(int reason, boolean socketGenerated)
    {
        super(getLocalizedReason(reason, (String[])null));
	this.socketGenerated = socketGenerated;
        this.reason = reason;
    }	

    /**
     * Helper routine to load up a localized message.
     */
    public static String getLocalizedReason
    (
        int     reasonCode,
        String[] reasonParameters
    )
    {
        // If the lookup fails, the default text is used with the reason code as {0}. For example,
        // an unresolved code 1001 ends with "key: 1001".
        String message              = null;
        String defaultMessage       = "Utility Internal Error - Could not load localized message for key: {0}";
        String alternateParams[]    = reasonParameters; // we use this later

        try
        {
            // use the passed in parameters when building this message
            message = messages.getString(reasonCode, reasonParameters);
        } catch ( Exception e)
        {
            // replacing the parameters so we can pass in the message key
            // to replace the MessageFormat placeholder in the next call
            message = defaultMessage;
            alternateParams = new String[] { Integer.toString(reasonCode) };
        }
            
        // With null parameters the text is returned without MessageFormat processing.
        if ( alternateParams != null )                    
        {       
            message = MessageFormat.format(message, alternateParams );
        }
        
        return message;
    }


    /**
     * Helper routine to load up a localized message with
     * just one reason parameter.
     */
    public static String getLocalizedReason
    (
        int     reasonCode,
        String  reasonParameter
    )
    {
        // A null parameter still makes a non-null array, so the text is formatted with "null" in
        // place of {0}.
        return getLocalizedReason( reasonCode, new String[] {reasonParameter} );
    }

    public static UtilException createTransliterationFailedException(String transliteratorName)
	throws UtilException
    {
        // A null name becomes "unknown". The exception is returned, not thrown.
        if (transliteratorName == null)
        {
            transliteratorName = "unknown";
        }

        return new UtilException(1009, transliteratorName);
    }

    public int getReason() {
        return reason;
    }

    public boolean wasSocketGenerated() {
	return socketGenerated;
    }

    public IOException createIOException() {
	// Exceptions built with socketGenerated set use message 1046 instead of their own text.
	if (socketGenerated)
	    return new IOException(messages.getString(1046, null));
	else
	    return new IOException(getMessage());
    }

}
