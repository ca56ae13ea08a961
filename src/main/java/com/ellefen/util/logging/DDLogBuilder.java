package com.ellefen.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A reusable message builder. Start methods begin a new message, add methods append to it and
 * return the builder for chaining, and log methods send it at a level.
 */
public interface DDLogBuilder {
    public Logger getLogger();

    /** A builder of the same logger that another thread can use. */
    public DDLogBuilder getThreadSafeLogBuilder();

    public DDLogBuilder startLogMessage();
    public DDLogBuilder startEnteringLogMessage();
    public DDLogBuilder startExitingLogMessage();
    
    public DDLogBuilder startLogMessage(String startMesage);
    /**
     * Starts the message with the outcome and the milliseconds elapsed since startTimeMs.
     */
    public DDLogBuilder startLogMessage(boolean success, long startTimeMs);
    
    /**
     * Each section opened here must be closed with endSection.
     */
    public DDLogBuilder addSection(String sectionName); 
    public DDLogBuilder endSection(); 
    
    public DDLogBuilder addException(Throwable exception, boolean includeStackTrace); 
    /**
     * Form used for each cause while walking the exception chain. It returns nothing, so it cannot
     * be chained.
     */
    public void addException(Throwable exception, int exceptionLevel, boolean includeStackTrace);
    
    /**
     * Append a single property name with value pair to the log entry. 
     * @param propertyName The name of the property to be added.
     * @param propertyValue The value of the property specified base it's toString value.
     * @return This builder
     */
    public DDLogBuilder addLogPair(String propertyName, Object propertyValue);
    
    /**
     * Append a single property name with value = true or value = false entry. 
     * @param propertyName The name of the property to be added.
     * @param propertyValue The boolean value of the property.
     * @return This builder
     */
    public DDLogBuilder addLogPair(String propertyName, boolean propertyValue);
    
    /**
     * Append an array of strings separated by commas
     * 
     * @param propertyName The name of the array being added to the log record
     * @param propertyValues the array of string to be appended separated by comma ( , )
     * @return The log builder for adding additional fields
     */
    public DDLogBuilder addLogPair(String propertyName, String[] propertyValues);
    
    /**
     * Add a single string that has been pre-formatted as the value for a property key-pair
     * @param propertyName The name of the property being logged
     * @param propertyValue the value of the property being logged
     * @return The log builder for adding additional fields
     */
    public DDLogBuilder addLogPair(String propertyName, String propertyValue);

    public DDLogBuilder addText(char character) ;
    public DDLogBuilder addText(long number) ;

    public DDLogBuilder addText(CharSequence text) ;
    public DDLogBuilder addText(CharSequence... text) ;


    /**
     * Check before building a costly message. In BaseLogBuilder every check is false when there is
     * no logger.
     */
    public boolean isLoggable(Level level);

    public boolean isSevereLoggable() ;

    public boolean isWarningLoggable() ;

    public boolean isInfoLoggable() ;

    public boolean isConfigLoggable() ;

    public boolean isFineLoggable() ;

    public boolean isFinerLoggable() ;

    public boolean isFinestLoggable() ;

    public void log(Level level) ;
    /**
     * In BaseLogBuilder this argument becomes the record's source method name, while the built
     * text is the record message.
     */
    public void log(Level level, String methodName) ;
    public void log(Level level, String methodName, Throwable thrown) ;

    public void logFinest() ;

    public void logFinest(String methodName) ;
    public void logFinest(String methodName,Throwable thrown) ;

    public void logFiner() ;

    public void logFiner(String methodName) ;
    public void logFiner(String methodName,Throwable thrown) ;

    public void logFine() ;

    public void logFine(String methodName) ;
    public void logFine(String methodName,Throwable thrown) ;

    public void logConfig() ;

    public void logConfig(String methodName) ;
    public void logConfig(String methodName,Throwable thrown) ;

    public void logInfo() ;

    public void logInfo(String methodName) ;
    public void logInfo(String methodName,Throwable thrown) ;

    public void logWarning() ;

    public void logWarning(String methodName) ;
    public void logWarning(String methodName,Throwable thrown) ;

    public void logSevere() ;

    public void logSevere(String methodName) ;
    public void logSevere(String methodName,Throwable thrown) ;

}
