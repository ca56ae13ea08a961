/*
 * Builds one log message at a time in a single reusable StringBuilder through chained calls, then
 * hands the text to a java.util.logging Logger as one LogRecord. Start methods clear the buffer.
 * Add methods append bracketed name=value pairs, brace-delimited sections, plain text and
 * exception chains. Each log method passes the buffer through logImpl and then clears it. All
 * calls on an instance share that buffer and the stack trace writers, so a message must be logged
 * before the next one is started. A null logger makes every is...Loggable check return false and
 * every log call drop the text, though the buffer is still cleared.
 */
package com.ellefen.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class BaseLogBuilder implements DDLogBuilder {

    /**
     * The message buffer; 256 is only its starting capacity, and it grows as text is appended.
     */
    private final StringBuilder builder = new StringBuilder(256);
    private final Logger        logger;

    public Logger getLogger() {return logger;}
    /**
     * The PrintWriter writes into this StringWriter so printStackTrace output can be copied into
     * the message; both are reused for every exception logged.
     */
    StringWriter stringWriter = new StringWriter();
    PrintWriter  printWriter  = new PrintWriter(stringWriter);

    public BaseLogBuilder(Logger logger) {
        this.logger = logger;
    }
    
    @Override
    public BaseLogBuilder startLogMessage() {
        // Discards any text left from a message that was started but never logged.
        builder.setLength(0);
        return this;
    }

    @Override
    public BaseLogBuilder startLogMessage(String startMessage) {
        builder.setLength(0);
        builder.append(startMessage);

        return this;
    }


    @Override
    public DDLogBuilder startEnteringLogMessage() {
        return startLogMessage("Enter");
    }
    @Override
    public DDLogBuilder startExitingLogMessage() {
        return startLogMessage("Exit");
    }

    @Override
    public BaseLogBuilder startLogMessage(boolean success, long startMillis) {
        builder.setLength(0);
        
        // Elapsed time since the caller's start; for example, startMillis 1000 with a current time
        // of 1250 yields [success=true][ms=250].
        long ms = System.currentTimeMillis() - startMillis;
 
        addLogPair("success",success);
        addLogPair("ms", ms);
        return this;
    }

    @Override
    public BaseLogBuilder addSection(String title) {
        builder.append(title);
        builder.append('{');
        
        return this;
    }

    @Override
    public BaseLogBuilder endSection() {
        builder.append('}');
        return this;
    }

    @Override
    public BaseLogBuilder addException(Throwable exception, boolean includeStackTrace) {
        // Puts the exception text on its own line after whatever the message already holds.
        builder.append('\n');
        addException(exception,0,includeStackTrace);

        return this;
    }

    /**
     * Each exception opens a section titled with its message (or "null" when it has none),
     * optionally adds its stack trace, then recurses into its cause before closing. A chain A
     * caused by B therefore renders as A{\n...B{\n...}}, with exceptionLevel passed along
     * unchanged.
     */
    @Override
    public void addException(Throwable exception, int exceptionLevel, boolean includeStackTrace) {
        addSection(exception.getMessage()).addText('\n');

        if (includeStackTrace) {
            // Drop any stack trace text left from an earlier exception
            stringWriter.getBuffer().setLength(0);
            exception.printStackTrace(printWriter);
            builder.append(stringWriter.toString());
        }

        Throwable nextException = exception.getCause();
        // An exception that names itself as its cause ends the recursion here.
        if (null != nextException && nextException != exception) {
            addException(nextException, exceptionLevel, includeStackTrace);
        }

        // Closes this section only after the cause's section, so the closing braces of nested
        // causes come at the end.
        endSection();
    }

    @Override
    public BaseLogBuilder addLogPair(String name, Object value) {
        builder.append('[');
        builder.append(name);
        builder.append('=');
        // StringBuilder.append(Object) goes through String.valueOf, so a null value logs as
        // [name=null].
        builder.append(value);
        builder.append(']');
        
        return this;
    }
    @Override
    public BaseLogBuilder addLogPair(String name, boolean value) {
        builder.append('[');
        builder.append(name);
        builder.append('=');
        builder.append(value);
        builder.append(']');
        
        return this;
    }

    @Override
    public BaseLogBuilder addLogPair(String name, String value) {
        builder.append('[');
        builder.append(name);
        builder.append('=');
        // A null string logs as [name=null] rather than failing.
        builder.append(String.valueOf(value));
        builder.append(']');
        
        return this;
    }

    @Override
    public BaseLogBuilder addLogPair(String name, String[] value) {
        
        builder.append('[');
        builder.append(name);
        builder.append('=');
        // A null array logs as [name=null] and an empty one as [name=].
        if (null == value) {
            builder.append("null]");
        } else if (value.length == 0) {
            builder.append(']');
        } else {
            for (String string : value) {
                builder.append(string).append(',');
            }
            
            // Each element is written with a trailing comma, and the last comma is then replaced
            // by the closing bracket; {"a","b"} gives a,b, and then [name=a,b].
            builder.setCharAt(builder.length()-1,']');
        }
        
        
        
        return this;
    }

    @Override
    public BaseLogBuilder addText(char character) {
        builder.append(character);
        
        return this;
    }

    @Override
    public BaseLogBuilder addText(long number) {
        builder.append(number);
        
        return this;
    }

    @Override
    public BaseLogBuilder addText(CharSequence text) {
        builder.append(text);
        
        return this;
    }
    
    @Override
    public BaseLogBuilder addText(CharSequence... text) {
        for (CharSequence string : text) {
            builder.append(string);
        }
        
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
    @Override
    public boolean isLoggable(Level level) {
        // A builder without a logger never reports any level as loggable.
        return null != logger && logger.isLoggable(level);
    }

    @Override
    public boolean isSevereLoggable() {return null != logger && logger.isLoggable(Level.SEVERE);}

    @Override
    public boolean isWarningLoggable() {return null != logger && logger.isLoggable(Level.WARNING);}

    @Override
    public boolean isInfoLoggable() {return null != logger && logger.isLoggable(Level.INFO);}

    @Override
    public boolean isConfigLoggable() {return null != logger && logger.isLoggable(Level.CONFIG);}

    @Override
    public boolean isFineLoggable() {return null != logger && logger.isLoggable(Level.FINE);}

    @Override
    public boolean isFinerLoggable() {return null != logger && logger.isLoggable(Level.FINER);}

    @Override
    public boolean isFinestLoggable() {return null != logger && logger.isLoggable(Level.FINEST);}

    /**
     * The buffer is cleared after every log call, even when there is no logger, so a message is
     * never sent twice.
     */
    @Override
    public void log(Level level) {
        logImpl(level, null,builder,null);
        builder.setLength(0);
    }
    @Override
    public void log(Level level, String message) {
        logImpl(level, message, builder,null);
        builder.setLength(0);
    }
    
    @Override
    public void log(Level level, String message,Throwable thrown) {
        logImpl(level, message, builder,thrown);
        builder.setLength(0);
    }

    @Override
    public void logFinest() {log(Level.FINEST);}

    @Override
    public void logFinest(String message) {log(Level.FINEST,message);}
    
    @Override
    public void logFinest(String message,Throwable thrown) {log(Level.FINEST,message,thrown);}

    @Override
    public void logFiner() {log(Level.FINER);}

    @Override
    public void logFiner(String message) {log(Level.FINER,message);}
    
    @Override
    public void logFiner(String message,Throwable thrown) {log(Level.FINER,message,thrown);}

    @Override
    public void logFine() {log(Level.FINE);}

    @Override
    public void logFine(String message) {log(Level.FINE,message);}
    
    @Override
    public void logFine(String message,Throwable thrown) {log(Level.FINE,message,thrown);}

    @Override
    public void logConfig() {log(Level.CONFIG);}

    @Override
    public void logConfig(String message) {log(Level.CONFIG,message);}
    
    @Override
    public void logConfig(String message,Throwable thrown) {log(Level.CONFIG,message,thrown);}

    @Override
    public void logInfo() {log(Level.INFO);}

    @Override
    public void logInfo(String message) {log(Level.INFO,message);}
    
    @Override
    public void logInfo(String message,Throwable thrown) {log(Level.INFO,message,thrown);}

    @Override
    public void logWarning() {log(Level.WARNING);}

    @Override
    public void logWarning(String message) {log(Level.WARNING,message);}
    
    @Override
    public void logWarning(String message,Throwable thrown) {log(Level.WARNING,message,thrown);}

    @Override
    public void logSevere() {log(Level.SEVERE);}

    @Override
    public void logSevere(String message) {log(Level.SEVERE,message);}
    
    @Override
    public void logSevere(String message,Throwable thrown) {log(Level.SEVERE,message,thrown);}

    
    /**
     * The live buffer is passed as content; Entry copies it to a String in its constructor, which
     * must happen before the caller clears the buffer.
     */
    private void logImpl(Level level,String message,CharSequence content,Throwable thrown) {
        if (null != logger) {
            new Entry(logger, level,message,content,thrown).logme();
        }
    }

    /**
     * Wraps one LogRecord. The source class name is the logger's name, and the source method name
     * is the message argument of the log call, which may be null.
     */
    public static class Entry {

        protected final Logger    recordLogger;
        protected final LogRecord logRecord;

        public Entry(Logger recordLogger,Level level, String methodName, CharSequence content,Throwable thrown) {

            this.recordLogger = recordLogger;
            // Takes a snapshot of the text so that later changes to the buffer do not alter the
            // record.
            logRecord = new LogRecord(level, content.toString());
            logRecord.setSourceClassName(recordLogger.getName());
            logRecord.setSourceMethodName(methodName);
            logRecord.setThrown(thrown);
        }

        protected void logme() {
            // Logger.log(LogRecord) still checks the record's level and the logger's filter before
            // publishing to handlers.
            recordLogger.log(logRecord);
        }

    }
    
}
