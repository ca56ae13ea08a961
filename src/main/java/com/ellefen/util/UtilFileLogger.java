package com.ellefen.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static pass-throughs to java.util.logging.Logger.
 */
public class UtilFileLogger {


    public static void
    log(Logger mLogger, Level level, String msg, Throwable param1) {
        mLogger.log(level, msg, param1);
    }

    public static void
    log(Logger mLogger, Level level, String msg, Object param1) {
        mLogger.log(level, msg, param1);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod) {

        // The logger's name fills Logger.logp's source-class argument. So sourceClass is logged as
        // the method name, and sourceMethod as the message.
        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod, Throwable Obj) {

        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod, Obj);
    }

    public static void
    logp(Level level, Logger mLogger, String sourceClass, String sourceMethod, Object[] Obj) {

        mLogger.logp(level, mLogger.getName(), sourceClass, sourceMethod, Obj);
    }

    public static void
    log(Level level, Logger mLogger, String msg) {

        mLogger.log(level, msg);
    }

}
