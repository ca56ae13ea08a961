/*
 * Holds a resource bundle given by setResourceBundle and returns the message stored under a reason
 * code's decimal text.
 */
package com.ellefen.util;

import java.util.ResourceBundle;

/**
 * Looks up the text of a reason code in the bundle com.ellefen.util.UtilLocal, keyed by the
 * decimal code. A missing key throws MissingResourceException; UtilException then falls back to
 * its internal-error text.
 */
public class UtilLocalMessages
{
    private ResourceBundle bundle;

    public void setResourceBundle(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    /**
     * The parameters are not applied here: UtilException formats the text with them.
     */
    public String getString(int reasonCode, String[] reasonParameters)
    {
        // The key is the plain decimal code, so code 1057 looks up "1057". Calling this before
        // setResourceBundle throws NullPointerException, because bundle starts null.
        return bundle.getString(Integer.toString(reasonCode));
    }
}
