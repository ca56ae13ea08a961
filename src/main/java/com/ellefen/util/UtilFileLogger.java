/*
 * Static helpers that forward a log call to the java.util.logging Logger passed in, which must not
 * be null.
 */
package com.ellefen.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilFileLogger {


    public static void
    log(Logger mLogger, Level level, String msg, Throwable thrown) {
        mLogger.log(level, msg, thrown);
    }

    public static void
    log(Logger mLogger, Level level, String msg, Object param) {
        mLogger.log(level, msg, param);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod) {

        // Logger.logp takes the source class, the source method, then the message. Here the
        // logger's name fills the class slot, the caller's sourceClass fills the method slot, and
        // sourceMethod is logged as the message.
        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod, Throwable thrown) {

        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod, thrown);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod, Object[] params) {

        // The params fill MessageFormat placeholders such as {0} in the logged message.
        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod, params);
    }

    public static void
    log(Level level, Logger mLogger, String msg) {

        mLogger.log(level, msg);
    }

}
