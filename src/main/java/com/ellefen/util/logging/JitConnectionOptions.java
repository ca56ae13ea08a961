package com.ellefen.util.logging;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * To turn on JIT logging for a connection, add DDTDBG.JITENABLE=true to the
 * connection options from a JDBC connection. This class handles all the
 * connection options to generate a JitLogBuilder object with the correct
 * settings.
 * 
 *
 */
public class JitConnectionOptions {
    /** DDTDBG.JITENABLE=true|false, default = false, turns on the JIT Loggger for the connection */
    public static final String DDTDBG_JIT_ENABLE = "DDTDBG.JITENABLE";
    
    
    /** 
     * Connection Property name under which the unique JitLogBuilder name is added
     * to the connection properties when JIT logging is enabled.
     */
    public static final String DDT_JIT_LOGGER            = "JIT_LOGGER";

    //
    // Set the name of the dynamic output file
    //
    public static final String DDTDBG_JIT_TRACEFILE = "DDTDBG.JITTRACEFILE";
    public static final String JIT_DEFAULT_TRACEFILE = "ElleFenJitDump";
    
    // 
    // Set the maximum number of elements cached for displaying 
    // the logging details.
    //
    public static final String DDTDBG_JIT_MAXELEMENTS = "DDTDBG.JITMAXELEMENTS";
    public static final int   JIT_DEFAULT_CACHE_ELEMENTS = 1024;
    


    //
    // Set the max bytes that are cached. The recorded detail of the
    // logging is only for the last logged elements and cached bytes.
    //
    public static final String DDTDBG_JIT_MAXBYTES = "DDTDBG.JITMAXBYTES";
    /**
     * 1048576 is 1024 * 1024, the "1M" in the option list. The option itself accepts only a plain
     * integer such as 1048576.
     */
    public static final int    JIT_DEFAULT_CACHE_BYTES = 1048576; 


    //
    // Set the bytes displayed on each formatted line. 
    // 
    public static final String DDTDBG_JIT_BYTES_PER_LINE = "DDTDBG.JITBYTESPERLINE";
    public static final int    JIT_DEFAULT_BYTES_PER_LINE = 16; 


    //
    // Set the Java log level for JIT logging
    //
    public static final String DDTDBG_JIT_LOG_LEVEL = "DDTDBG.JITLOGLEVEL";
    /**
     * Parsed with Level.parse, the same as a value from the properties.
     */
    public static final String JIT_DEFAULT_LOG_LEVEL = "CONFIG";
    
    //
    // Alert options
    //
    /**
     * JITALERTEXCEPTMSGS this option provides a set of Throwable exception messages
     * that when enabled turns off the logger
     */
    public static final String DDTDBG_JIT_ALERT_EXCEPTION_MSGS = "DDTDBG.JITALERTEXCEPTMSGS";

    /**
     * JITALERTERRORCODES this option provides a list of error-codes that trigger setting the enable to false
     */
    public static final String DDTDBG_JIT_ALERT_ERROR_CODES = "DDTDBG.JITALERTERRORCODES";

    /**
     * JITALERTSQLSTATES this option provides a list of SQL states that trigger setting the enable to false
     */
    public static final String DDTDBG_JIT_ALERT_SQL_STATES = "DDTDBG.JITALERTSQLSTATES";
    
    
    /**
     * Provide a connection option as a boolean that specifies if the logging should include the EBCDIC
     * index under the hex value for byte stream analysis.
     * 
     *  Default is false.
     */
    public static final String DDTDBG_JIT_EBCDIC = "DDTDBG.JITEBCDIC";
    public static final boolean JIT_DEFAULT_EBCDIC = false;

    
    
    
    
    public static final String[] emptyStringArray = new String[0];
    
    private JitConnectionOptions () {
        //
        // Don't allow instantiation of this class. All methods are 
        // accessible without requiring an actual object.
        //
    }
    
    
    /**
     * A method to validate if a boolean option is enabled or disabled in a Properties object
     * @param props The connection Properties
     * @param propName The name of the property to check
     * @return true if the property exists and is set to true case-insensitive, otherwise false
     */
    public static boolean isOptionEnabled(Properties props, String propName) {
        // Uses get rather than getProperty. A non-String value such as Boolean.TRUE counts through
        // its toString, but defaults held by the Properties object are not seen. props must not be
        // null.
        Object  prop = null;
        
        if (null != (prop = props.get(propName))) {
            return prop.toString().equalsIgnoreCase("true");
        }
        else {
            return false;
        }
        
    }
    
    /**
     * Retrieve from properties the value of the key provided as a boolean. If the 
     * value is not present, return the default value specified.
     * @param props source properties
     * @param key  key name
     * @param defaultVal default value of the key is not found.
     * @return found boolean value or default value
     */
    public static boolean getAsBoolean(Properties props, String key, boolean defaultVal) {
        String propertyValue = props.getProperty(key);
        
        if (null != propertyValue) {
            // Any text other than "true" in any case, such as "yes" or "1", gives false. A value
            // that is present but not a String is skipped by getProperty, and the default is used.
            return Boolean.parseBoolean(propertyValue);
        }
        else {
            return defaultVal;
        }
        
    }
    
    /**
     * Method to extract an integer value for a property key from Properties
     * object. If not found, the default value is returned.
     * 
     * If the property is found but cannot be successfully converted to a number,
     * an InvalidParameterException is thrown.
     * 
     * @param props The properties
     * @param key The key to search for
     * @param defaultVal the value returned if the key is not found.
     * @return the integer value, or the default value
     * @throws InvalidParameterException if the property is not a valid number value.
     */
    public static int getAsInt(Properties props, String key, int defaultVal) {
        
        String propValue = props.getProperty(key);
        if (null != propValue) {
            try {
                // Nothing is trimmed: " 5" or "1M" fail and are reported as key and raw value,
                // e.g. "DDTDBG.JITMAXBYTES=1M".
                return Integer.parseInt(propValue);
            }
            catch(Exception excep) {
                StringBuilder strBld = new StringBuilder(key);
                throw new InvalidParameterException(strBld.append('=').append(propValue).toString());
            }
        }
        else {
            return defaultVal;
        }
    }

    /**
     * Method to extract an log level value for a property key from Properties
     * object. If not found, the default level name is used.
     * 
     * If the value cannot be successfully converted to a log level,
     * an InvalidParameterException is thrown.
     * 
     * @param props The properties
     * @param key The key to search for
     * @param defaultLevelName the level name used if the key is not found.
     * @return the parsed log level
     * @throws InvalidParameterException if the value is not a valid log level.
     */
    public static Level getAsLogLevel(Properties props, String key, String defaultLevelName) {
        
        String propValue = props.getProperty(key);
        if (null == propValue) {
            propValue = defaultLevelName;
        }
        
        try {
            // Level.parse accepts level names and integer values such as "500". With no property
            // and a null default, the failure is reported as "key=null".
            return Level.parse(propValue);
        }
        catch(Exception excep) {
            StringBuilder strBld = new StringBuilder(key);
            throw new InvalidParameterException(strBld.append('=').append(propValue).toString());
        }
    }
    

    /**
     * Method to extract an array of Strings value for a property key from
     * the Properties object.
     * 
     * Format expected:
     * 'option' or '(option;option;...)'
     * 
     * Options in a list are separated by a ';'.
     * 
     * @param props The connection props
     * @param key the property to search for
     * @param defaultValue the default value to return 
     * @return a String set of the property separated by ';'
     */
    public static Set<String> getAsStringSet(Properties props, String key, String defaultValue) {
        
        String propValue = props.getProperty(key);
        if (null == propValue) {
            propValue = defaultValue;
        }
        
        // The catch also covers a null value (no property and a null default), reported as
        // "key=null". Entries come back upper-cased, and duplicates collapse.
        try {
            String [] propStringArray = getPropertyStringArray(propValue);
            
            return new HashSet<String>(Arrays.asList(propStringArray));
            
        }
        catch(Exception excep) {
            StringBuilder strBld = new StringBuilder(key);
            throw new InvalidParameterException(strBld.append('=').append(propValue).toString());
        }
    }

    /**
     * Method to extract an array of ointeger value for a property key from
     * the Properties object.
     * 
     * Format expected:
     * 'option' or '(option;option;...)'
     * 
     * Options in a list are separated by a ';'.
     * 
     * @param props The connection props
     * @param key the property to search for
     * @param defaultValue the default value to return 
     * @return a ineger set of the property separated by ';'
     */
    public static Set<Integer> getAsIntegerSet(Properties props, String key, String defaultValue) {
        
        String propValue = props.getProperty(key);
        if (null == propValue) {
            propValue = defaultValue;
        }
        
        try {
            String [] propStringArray = getPropertyStringArray(propValue);
            
            Set<Integer> set = new HashSet<Integer>();
            
            // "(100;200)" gives {100, 200}. "( 100)" fails on the space, and an empty value gives
            // an empty set.
            for(String item : propStringArray) {
                int errCode = Integer.parseInt(item);
                set.add(errCode);
            }
            
            return set;
            
        }
        catch(Exception excep) {
            StringBuilder strBld = new StringBuilder(key);
            throw new InvalidParameterException(strBld.append('=').append(propValue).toString());
        }
    }
    
    /**
     * Method to split a property value into an array of Strings.
     * 
     * Format expected:
     * 'option' or '(option;option;...)'
     * 
     * Options in a list are separated by a ';'.
     * 
     * @param propValue The String to split into an array
     * @return a String array of the property separated by ';'
     */
    public static String[] getPropertyStringArray(String propValue) {
        
        // Empty text gives no entries rather than one empty entry. A null value throws
        // NullPointerException.
        if (propValue.length() == 0) {
            return emptyStringArray;
        }
        
        // Every entry is upper-cased, so lookups in the result must use upper-case text.
        propValue = propValue.toUpperCase();
        String[]    result;
        
        // Only a value wrapped in both brackets is split, so "(a;b" stays one entry "(A;B".
        // String.split drops trailing empty entries: "(a;b;)" gives A and B. "(a;;b)" keeps an
        // empty middle entry, and "()" gives one empty entry.
        if (propValue.charAt(0) == '('
            && propValue.charAt(propValue.length() - 1) == ')') {
            result = propValue.substring(1,propValue.length() - 1).split(";");
        }
        else {
            result = new String[] {propValue};
        }
        
        return result;
    }

    /**
     * Method to extract an array of Strings value for a property key from
     * the Properties object.
     * 
     * Format expected:
     * 'option' or '(option;option;...)'
     * 
     * Options in a list are separated by a ';'.
     * 
     * @param props The connection Properties
     * @param key The property name to find and split into an array
     * @return a String array of the property separated by ';'
     */
    public static String[] getPropertyStringArray(Properties props, String key) {
        
        String propValue = props.getProperty(key);
        
        if (null == propValue) {
            return emptyStringArray;
        }
        else {
            return getPropertyStringArray(propValue);
        }
        
    }
    
    /**
     * Check the value is a positive number for this key. If a value is 
     * not found, the default value is used.
     * 
     * If the value is not a positive number an InvalidParameterException is thrown
     * including the key name allowing the caller to know which key value is not acceptable.
     * 
     * @param props Properties collection to find the key value from
     * @param key The name of the key to look for
     * @param defaultVal The default value to return if not found
     * @return The integer value assigned to the key
     */
    public static int getAsValidatedInt(Properties props, String key, int defaultVal) {
        int parseVal;
        
        parseVal = getAsInt(props, key,defaultVal);
        
        // The default is checked too. Zero or negative values are rejected with, for example,
        // "DDTDBG.JITMAXBYTES=0, specified value must be greater than zero."
        if(parseVal < 1) {
            throw new InvalidParameterException(getAsValidatedIntErrMsg(key,parseVal));
        }
        
        return parseVal;
    }
    
    
    /**
     * Return the error message text to throw for an invalid parameter message.
     * Format = 'key=value, specified value must be greater than zero.'
     * @param key the key name with invalid value
     * @param value the value for the keyname
     * @return text string with formatted invalid value exception message
     */
    public static String getAsValidatedIntErrMsg(String key, int value) {
        return new StringBuilder(key).append('=')
                                     .append(value)
                                     .append(", specified value must be greater than zero.")
                                     .toString();
    }
    
    /**
     * Create a JitLogBuilder instance based on the connection
     * options specified in the properties.
     * 
     * Options set:
     * DDTDBG.JITENABLE=true|false, default = false
     * DDTDBG.JITTRACEFILE=fileNamePrefix, default = 'ElleFenJitDump'
     * DDTDBG.JITLOGLEVEL='ALL|FINEST|FINER|FINE|CONFIG|INFO|WARNING|SEVERE|OFF' , default = CONFIG
     * DDTDBG.JITMAXELEMENTS=(1 -> n) , default = 1024
     * DDTDBG.JITMAXBYTES=(1 -> n), default = 1M
     * DDTDBG.JITBYTESPERLINE=(1-n) format of the output for every n-bytes or if 'stream closed', default = 16
     * DDTDBG.JITEBCDIC=true|false add 2 lines of formatted ebcdic index and value used for debugging only. Default = false
     * DDTDBG.JITALERTEXCEPTMSGS=(1;2;3...), default = ''
     * DDTDBG.JITALERTERRORCODES=(1;2;3...), default = ''
     * DDTDBG.JITALERTSQLSTATES=(1;2;3...), default = ''
     * 
     * If JIT logging is not enabled, a JitLogBuilder that is turned off 
     * is returned.
     * 
     * @param props The connection properties
     * @return A JitLogBuilder instance, turned off if JIT logging is not enabled.
     */
    public static JitLogBuilder setupJitLogging(Properties props) {
        // The level is parsed only when enabled, so a bad level value with logging off raises no
        // error. JITLOGLEVEL=OFF with JITENABLE=true also gives the disabled builder.
        Level logLevel = getAsBoolean(props, DDTDBG_JIT_ENABLE, false)
                       ? getAsLogLevel(props,DDTDBG_JIT_LOG_LEVEL,JIT_DEFAULT_LOG_LEVEL)
                       : Level.OFF;
        if (Level.OFF != logLevel) {
        
            JitDumpAlert alert = new JitDumpAlert(props);
            
            // All three sizes are checked before the builder is made. A bad value throws before
            // anything is cached or written to props.
            int maxElements = getAsValidatedInt(props, DDTDBG_JIT_MAXELEMENTS, JIT_DEFAULT_CACHE_ELEMENTS);
            int maxBytes    = getAsValidatedInt(props, DDTDBG_JIT_MAXBYTES, JIT_DEFAULT_CACHE_BYTES);
            int  bytesPerLine  = getAsValidatedInt(props, DDTDBG_JIT_BYTES_PER_LINE, JIT_DEFAULT_BYTES_PER_LINE);
            
            JitLogBuilder builder = new JitLogBuilder(maxElements, maxBytes,alert, props.getProperty(DDTDBG_JIT_TRACEFILE, JIT_DEFAULT_TRACEFILE));
            builder.getRecordQueue().setFormatteBytesPerLine(bytesPerLine);
            builder.getLogger().setLevel(logLevel);
            builder.getRecordQueue().setShowEBCDIC(getAsBoolean(props, DDTDBG_JIT_EBCDIC, JIT_DEFAULT_EBCDIC));
            // The builder is cached under its logger's name, and that name is written into the
            // caller's props under JIT_LOGGER. Code holding only the properties can then fetch it
            // with getLoggerAndRemoveFromCache. A second builder with the same name replaces the
            // first in the cache.
            cache.put(builder.getLogger().getName(), builder);
            props.put(DDT_JIT_LOGGER, builder.getLogger().getName());
            return builder;
        }
        else {
            // The disabled builder has no alert and no trace file. It is not cached and leaves
            // props unchanged.
            return new JitLogBuilder(0,0,null,null);
        }
    }

    /**
     * Get the JitLogBuilder instance based on the loggerName and remove it from the cache.
     * If a null reference is passed in, or the name is not cached, null is returned.
     * 
     * @param loggerName the name of the logger the JitLogBuilder was cached under
     * @return the cached JitLogBuilder, or null
     */
    public static JitLogBuilder getLoggerAndRemoveFromCache(String loggerName) {
        //
        // If a reference to the logger is null, no logging enabled
        // 
        if (null == loggerName) {
            return null;
        }
        //
        // Remove the name from the cache
        //
        else {
            // Returns null for an unknown name. A builder can be fetched only once, since this is
            // the only place in this class that removes cache entries.
            return cache.remove(loggerName);
        }
    }
    
    //
    // Cache to hold off JitLogBuilder references. Key name is the loggername for the instance
    //
    private static ConcurrentMap<String,JitLogBuilder> cache = new ConcurrentHashMap<String,JitLogBuilder>();
    
}
