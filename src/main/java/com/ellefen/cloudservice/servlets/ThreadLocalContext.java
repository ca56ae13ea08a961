/*
 * Holds per-thread working state: a reusable StringBuilder in which log lines are composed,
 * logging shortcuts that write that text through the current RequestSession's logger, error
 * helpers that delegate to that session's error manager, and a string-keyed attribute map. runtime
 * must be set before any logging, level check, error or emit call, since those all read it without
 * a null check. A message is usually started with beginMessage or resetMessage, extended with
 * appendField and block calls into text like "msg[key=value]", and then passed to one log method
 * or to emit. The buffer, date format and map are unsynchronized, so each instance belongs to one
 * thread.
 */
package com.ellefen.cloudservice.servlets;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;

import com.ellefen.cloud.logging.LogMessageBuilder;
import com.ellefen.cloud.message.MessageFormatter;
import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloudservice.util.DateFormats;
import com.ellefen.util.BufferPool;

public class ThreadLocalContext implements LogMessageBuilder {

    /**
     * One buffer pool shared by the message formatter and the message writer.
     */
    final BufferPool sink;
    final MessageFormatter messageFormatter;
    final BufferedMessageOutput messageWriter;

    /**
     * Text of the message under construction; every log call writes its whole current content.
     */
    final StringBuilder buffer;

    final public ThreadMXBean threadBean;

    final Object[] slots = new Object[6];

    /**
     * Session supplying the logger, source class, error manager and log dispatcher that most
     * methods here use.
     */
    public RequestSession runtime;
    public String sourceMethod;
    public Environment environment;
    /**
     * Start point for the elapsed time computed by addResultSinceStart.
     */
    public long startTime;

    private HashMap<String, Object> attributes;

    public static final String 
        ODATA_PRINCIPAL_KEY = "odata.principal";

    public static final String
        MGMT_PRINCIPAL_KEY = "mgmt.principal";

    public static final String
        INTERNAL_PRINCIPAL_KEY = "internal.principal";

    public static final String
        ADMIN_PRINCIPAL_KEY = "admin.principal";

    public static final String
        CLIENT_IP_KEY = "cloud.clientip";

    public static final String
        ORIGINATING_IP_KEY = "cloud.originating.ipaddress";

    public static final String 
        SUCCESS_KEY = "success";

    public static final String 
        SESSION_TOKEN_KEY = "sessionToken";

    public static final String 
        COUNT_KEY = "count";

    /**
     * Passing a zero-length String array makes toArray return a correctly sized String[].
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private DateFormat isoFormat;

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    public ThreadLocalContext() {
        this.sink = new BufferPool();
        this.messageFormatter = new MessageFormatter(this.sink);
        this.messageWriter = new BufferedMessageOutput(this.sink);
        this.buffer = new StringBuilder(256);
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.attributes = new HashMap<String, Object>();
        // The 'Z' is a literal, so it is accurate only because the next line fixes the zone to
        // UTC; formatTime(0) gives 1970-01-01T00:00:00.000Z.
        this.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        this.isoFormat.setTimeZone(UTC_ZONE);
    }

    public String formatTime(long millis) {
        return this.isoFormat.format(new Date(millis));
    }

    public boolean isLoggable(Level level) {
        // Level checks let callers skip building a message that the logger would discard.
        return this.runtime.logger.isLoggable(level);
    }

    public boolean isSevere() {
        return this.runtime.logger.isLoggable(Level.SEVERE);
    }

    public boolean isWarning() {
        return this.runtime.logger.isLoggable(Level.WARNING);
    }

    public boolean isInfo() {
        return this.runtime.logger.isLoggable(Level.INFO);
    }

    public boolean isConfig() {
        return this.runtime.logger.isLoggable(Level.CONFIG);
    }

    public boolean isFine() {
        return this.runtime.logger.isLoggable(Level.FINE);
    }

    public boolean isFiner() {
        return this.runtime.logger.isLoggable(Level.FINER);
    }

    public boolean isFinest() {
        return this.runtime.logger.isLoggable(Level.FINEST);
    }
    
    public void logAt(Level level) {
        // Logs with runtime.sourceClass and this.sourceMethod as the location; the buffer is not
        // cleared afterwards.
        this.runtime.logger.logp(
                level, 
                this.runtime.sourceClass, 
                this.sourceMethod, 
                this.buffer.toString());
    }

    public void logAtWithCause(Level level, Throwable thrown) {
        this.runtime.logger.logp(
                level, 
                this.runtime.sourceClass, 
                this.sourceMethod, 
                this.buffer.toString(),
                thrown);
        // Each exception chained through getNextException is logged again with the same text, so
        // an exception with two chained exceptions yields three entries.
        if ( thrown instanceof SQLException) {
            SQLException err = (SQLException)thrown;
            while((err = err.getNextException()) != null) {
                this.runtime.logger.logp(
                        level, 
                        this.runtime.sourceClass, 
                        this.sourceMethod, 
                        this.buffer.toString(),
                        err);
            }
        }
        // At SEVERE an extra entry records the stack trace as a single line of text.
        if ( level==Level.SEVERE ) {
            this.runtime.logger.logp(
                    level, 
                    this.runtime.sourceClass, 
                    this.sourceMethod,
                    Arrays.toString(thrown.getStackTrace()));
        }
    }

    /**
     * Per-level shorthands over logAt and logAtWithCause.
     */
    public void logSevere() {
        logAt(Level.SEVERE);
    }

    public void logSevereException(Throwable thrown) {
        logAtWithCause(Level.SEVERE, thrown);
    }

    public void logWarning() {
        logAt(Level.WARNING);
    }
    
    public void logWarningException(Throwable thrown) {
        logAtWithCause(Level.WARNING, thrown);
    }

    public void logInfo() {
        logAt(Level.INFO);
    }
    
    public void logInfoException(Throwable thrown) {
        logAtWithCause(Level.INFO, thrown);
    }

    public void logConfig() {
        logAt(Level.CONFIG);
    }
    
    public void logConfigException(Throwable thrown) {
        logAtWithCause(Level.CONFIG, thrown);
    }

    public void logFine() {
        logAt(Level.FINE);
    }
    
    public void logFineException(Throwable thrown) {
        logAtWithCause(Level.FINE, thrown);
    }

    public void logFiner() {
        logAt(Level.FINER);
    }
    
    public void logFinerException(Throwable thrown) {
        logAtWithCause(Level.FINER, thrown);
    }

    public void logFinest() {
        logAt(Level.FINEST);
    }

    public void logFinestException(Throwable thrown) {
        logAtWithCause(Level.FINEST, thrown);
    }

    @Override
    public void resetMessage() {
        this.buffer.setLength(0);
    }

    public void beginMessage(String message) {
        // Discards any previous text before starting a new message.
        this.buffer.setLength(0);
        this.buffer.append(message);
    }

    public void setMessageWithElapsed(String msg, long startTime) {
        this.buffer.setLength(0);
        long nowTime = DateFormats.currentTimeMillis;
        // With startTime 1000 and a current time of 1250, the message "done" becomes
        // "done[ms=250]".
        long msElapsed = nowTime - startTime;
        this.buffer.append(msg);
        appendField("ms", msElapsed);
    }
    
    public void addResultWithElapsed(boolean success, long startTime) {
        // The buffer is cleared, so the result is just "[success=true][ms=250]" with no leading
        // text.
        this.buffer.setLength(0);
        long nowTime = DateFormats.currentTimeMillis;
        long msElapsed = nowTime - startTime;
        appendField("success", success);
        appendField("ms", msElapsed);
    }

    public void addResultSinceStart(boolean success) {
        this.buffer.setLength(0);
        long nowTime = DateFormats.currentTimeMillis;
        // Same as addResultWithElapsed, but measured from the startTime field.
        long msElapsed = nowTime - this.startTime;
        appendField("success", success);
        appendField("ms", msElapsed);
    }
    
    @Override
    public void appendField(String key, String value) {
        // Fields take the form "[key=value]"; a null value is written as "null".
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        this.buffer.append(value);
        this.buffer.append(']');
    }

    @Override
    public void appendField(String key, int value) {
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        this.buffer.append(value);
        this.buffer.append(']');
    }

    @Override
    public void appendField(String key, long value) {
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        this.buffer.append(value);
        this.buffer.append(']');
    }

    @Override
    public void appendField(String key, boolean value) {
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        this.buffer.append(value);
        this.buffer.append(']');
    }
    
    @Override
    public void appendField(String key, String[] values) {
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        // A null array gives "[k=null]", an empty array gives "[k=]", and {"a","b"} gives
        // "[k=a,b]".
        if ( values == null ) {
            this.buffer.append("null");
        }
        else {
            for (int i=0; i<values.length; i++) {
                if ( i != 0 ) {
                    this.buffer.append(',');
                }
                this.buffer.append(values[i]);
            }
        }
        this.buffer.append(']');
    }
    
    @Override
    public void beginBlock(String block) {
        // Writes "name{", which endBlock closes with "}"; nesting is not checked.
        this.buffer.append(block);
        this.buffer.append('{');
    }
    
    @Override
    public void endBlock() {
        this.buffer.append('}');
    }

    @Override
    public void append(String s) {
        this.buffer.append(s);
    }
    
    public void appendException(String key, Exception e) {
        this.buffer.append('[');
        this.buffer.append(key);
        this.buffer.append('=');
        // The exception text comes from ErrorManager.describeThrowable.
        this.buffer.append(ErrorManager.describeThrowable(e));
        this.buffer.append(']');
    }


    /**
     * The Throwable, no-argument, varargs and single-String overloads produce warnings; those
     * taking an Exception or SQLException, and createErrorForArgs, produce errors.
     */
    public ServiceException createError(int error, Throwable cause) {
        return this.runtime.errorManager.createWarning(error, cause);
    }

    public ServiceException createError(int error) {
        return this.runtime.errorManager.createWarning(error);
    }

    public ServiceException createError(int error, Object... args) {
        return this.runtime.errorManager.createWarning(error, args);
    }
    
    public ServiceException createError(int error, String arg, Exception e) {
        return this.runtime.errorManager.createError(error, arg, e);
    }

    public ServiceException createError(int error, Object[] args, Exception e) {
        return this.runtime.errorManager.createError(error, args, e);
    }

    public ServiceException createError(int error, String arg) {
        return this.runtime.errorManager.createWarning(error, arg);
    }
    
    /**
     * An Exception argument resolves to this overload rather than the Throwable one, so it
     * produces an error, not a warning.
     */
    public ServiceException createError(int error, Exception e) {
        // The cast makes the call resolve to the error manager's overload that takes a Throwable.
        return this.runtime.errorManager.createError(error, (Throwable) e);
    }

    public ServiceException createErrorForArgs(int error, Object[] args) {
        return this.runtime.errorManager.createError(error, args);
    }

    public ServiceException createError(SQLException e) {
        return this.runtime.errorManager.wrapSQLException(e);
    }

    public String formatMessage(int code, Object[] args) {
        return this.runtime.errorManager.formatMessage(code, args);
    }

    public String formatMessage(int code) {
        // A null argument array means the message has no arguments.
        return this.runtime.errorManager.formatMessage(code, null);
    }
    public String formatMessage(int code, String arg1) {
        return this.runtime.errorManager.formatMessage(code, new Object[]{ arg1 });
    }

    public void setAttribute(String name, Object object) {
        // Putting to an existing name replaces its value.
        this.attributes.put(name, object);
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public String getStringAttribute(String name) {
        Object object = this.attributes.get(name);
        // Returns null both for a missing name and for a value that is not a String.
        return object instanceof String ? (String)object : null;
    }

    public void removeAttribute(String name) {
        this.attributes.remove(name);
    }

    public String[] getAttributeNames() {
        return this.attributes.keySet().toArray(EMPTY_STRING_ARRAY);
    }

    public int getAttributeCount() {
        return this.attributes.size();
    }
    
    public void emit(LogChannel channel) {
        // Hands the whole context, including the current buffer, to the session's dispatcher for
        // the given channel.
        this.runtime.getLogDispatcher().dispatch(channel, this);
    }

}
