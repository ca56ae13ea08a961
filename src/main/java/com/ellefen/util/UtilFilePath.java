package com.ellefen.util;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that client-supplied paths to files are valid, and converts
 * those paths to File objects. Handles both Windows and UNIX style paths.
 * Wildcards, quotes, redirection characters, stray colons, UNC paths and
 * upward navigation are rejected unless allowed for the option through the
 * environment.
 */
public class UtilFilePath {
	private UtilFilePath() {        
    }
    
    /**
     * Paths validated and converted to files
     */
    private static final Map<String,Serializable> ABSOLUTE = new WeakHashMap<>();  
    /**
     * Values are either a File or an IllegalArgumentException; both are Serializable. Weak keys
     * let an entry drop once the path string is no longer referenced elsewhere.
     */
    private static final Map<String,Serializable> RELATIVE = new WeakHashMap<>();
    
    /**
     * Schemes that are not allowed, or are known to be not local files.
     */
    private static final Pattern NON_FILE_SCHEMES 
                               = Pattern.compile("^(https?|res|data|jar|zip):.*$");

    /**
     * Pattern for detecting an absolute windows path, either flavor, and drive
     */
    private static final Pattern WINDOWS_ABSOLUTE 
                               = Pattern.compile("^/?([A-Z]:.*)$",
                                                 Pattern.CASE_INSENSITIVE);
    
    /**
     * Each variable holds option names separated by spaces, tabs or commas, matched without regard
     * to case.
     */
    private static final String UNC_ENV     = "ELLEFEN_ALLOW_UNC_PATHS";
    private static final String UPWARD_ENV  = "ELLEFEN_ALLOW_UPWARD_PATHS";
    
    /**
     * The sets of option names (upper case) for which UNC paths or
     * upward navigation are allowed.
     */
    private static final Set<String> allowUNC    = chopAndStore(System.getenv(UNC_ENV));
    private static final Set<String> allowUpward = chopAndStore(System.getenv(UPWARD_ENV));
    
    /**
     * An unset variable gives an empty set. Runs of separators give empty tokens, which are
     * skipped. For example "config, sample" yields {CONFIG, SAMPLE}.
     */
    private static Set<String> chopAndStore(final String s) {
        Set<String> ret   = new HashSet<>();
        if (s != null) {
            for (String t : s.split("[ \t,]")) {
                if (! t.isEmpty()) {
                    ret.add(t.toUpperCase());
                }
            }
        }
        return ret;
    }
    
    /**
     * Cached copy of the OS name
     */
    private static String osName        = System.getProperty("os.name");
    
    /**
     * Cached copy of the OS path separator
     */
    private static String fileSeparator = System.getProperty("file.separator");
        
    /**
     * Allow the OS name to be overridden.
     */
    static String getOsName() {
        return(osName);
    }
    
    /**
     * A new value only affects paths that are not yet cached; cached results keep the outcome
     * computed under the old value.
     */
    static void setOsName(final String os) {
        osName = os;
    }
    
    /**
     * Allow the file separator character to be overridden.
     */
    static String getFileSeparator() {
        return(fileSeparator);
    }
    
    static void setFileSeparator(final String sep) {
        fileSeparator = sep;
    }
    
    /**
     * Clean a path. Paths that are not local files yield null.
     * @param   path    The path to be converted to a File.
     * @param   option  The driver option (for constructing error messages).
     * @return          The File, or null if the path is not a local file.
     *                  The File may not exist.
     */
    public static File cleanPath(final String path,
                                 final String option) {
        return cleanPath(path, true, true, option);
    }
    
    /**
     * Clean a path, like {@link #cleanPath(String,String)}, but paths that
     * are not local files are rejected with an exception.
     * @param   path    The path to be converted to a File.
     * @param   option  The driver option (for constructing error messages).
     * @return          The File. The File may not exist.
     */
    public static File cleanFile(final String path,
                                 final String option) {
        return cleanPath(path, true, false, option);
    }
    
    /**
     * Clean a path, caching the result for each path.
     * @param   path     The path to be converted to a File.
     * @param   absolute Whether absolute paths are allowed.
     * @param   quiet    Whether to return null instead of throwing for
     *                   paths that are not local files.
     * @param   option   The driver option (for constructing error messages).
     * @return           The File, or null. The File may not exist.
     */
    static File cleanPath(final String     path,
                          final boolean    absolute,
                          final boolean    quiet,
                          final String     option) {
        // This check runs before the cache lookup, so non-file schemes never enter the cache. The
        // pattern is case-sensitive and needs the scheme at the very start of the string. The
        // quiet flag chooses between returning null and throwing.
        if (NON_FILE_SCHEMES.matcher(path).matches()) {
            if (quiet) {
                return(null);
            }
            throw new IllegalArgumentException("Must be a local file " 
                                         + "for option "
                                         + option + ": \"" + path + '"');
        }
        // A rejected path is cached as its exception, and that same exception instance is rethrown
        // on every later call with the path. The map is chosen by the absolute flag because the
        // same path can be valid in one mode and rejected in the other.
        Serializable ret;
        if (hasAllowance(option)) {
            ret = cleanImpl(path, absolute, option);
        } else {
            final Map<String,Serializable> cache = absolute ? ABSOLUTE : RELATIVE;
            synchronized (cache) {
                ret = cache.computeIfAbsent(path, s -> cleanImpl(path, absolute, option));
            }
        }
        if (ret instanceof IllegalArgumentException) {
            throw (IllegalArgumentException) ret;
        }
        return((File) ret);
    }
    
    /**
     * Whether the option, or its alias for UNC, has an upward or UNC allowance.
     */
    private static boolean hasAllowance(final String option) {
        if (option == null) {
            return false;
        }
        final String upper = option.toUpperCase();
        final String alt   = checkForAlias(upper);
        return allowUNC.contains(upper) || allowUpward.contains(upper)
               || (! alt.equals("") && allowUNC.contains(alt));
    }

    /**
     * Allow use of some options in place of other options.
     */
    static String checkForAlias(final String option) {
        // The aliases come in symmetric pairs. An empty string means the option has no alias.
        if (option.equalsIgnoreCase("RESTCONFIGFILE")) {
            return("CONFIG");
        }
        if (option.equalsIgnoreCase("CONFIG")) {
            return("RESTCONFIGFILE");
        }
        if (option.equalsIgnoreCase("RESTSAMPLEPATH")) {
            return("SAMPLE");
        }
        if (option.equalsIgnoreCase("SAMPLE")) {
            return("RESTSAMPLEPATH");
        }
        return "";
    }

    /**
     * Validate a path and convert it to a File.
     * @return  The File, or the IllegalArgumentException describing why
     *          the path is invalid
     */
    static Serializable cleanImpl(final String  path,
                                  final boolean absolute, 
                                  final String  option) {
        // A null option is treated as "", and the messages then carry no option suffix.
        String upperOption  = "";
        String alsoCheck    = "";
        if (option == null) {
            upperOption = "";
        }
        else {
            upperOption = option.toUpperCase();
            alsoCheck   = " for option \"" + upperOption + '"';
        }
        final String  altName   = checkForAlias(upperOption);
        // A UNC allowance listed under the alias name also counts for this option.
        final boolean allowUnc  = (! altName.equals("")
                                   && allowUNC.contains(altName));
        
        int length = path.length();
        int offset = 0;
        char[] buffer = null;
        int writePos  = 0;
        // A "file:" prefix is skipped, so a bare "file:" is reported as an empty path.
        if (path.startsWith("file:")) {
            offset = 5;
        }
        if (length == offset) {
            return(new IllegalArgumentException("Empty path name" + alsoCheck
                                                + ": \"" + path + '"'));
        }
        // Extract into buffer, performing checks
        buffer = new char[path.length()]; // Will never be larger
        for (int p=offset;p<length;++p) {
            char c = path.charAt(p);
            switch (c) {
                case '*':
                case '?':
                    return(new IllegalArgumentException("Wildcards not allowed "
                                                        + "in path name"
                                                        + alsoCheck
                                                        + ": \"" + path + '"'));
                case '<':
                case '>':
                case '|':
                    return(new IllegalArgumentException("Redirection characters not allowed" 
                                                        + alsoCheck
                                                        + ": \"" + path + '"'));
                case '"':
                    return(new IllegalArgumentException("Quotes not allowed "
                                                        + "as part of name"
                                                        + alsoCheck
                                                        + ": \"" + path + '"'));
                // Backslashes become '/' here, so every later check only has to handle forward
                // slashes.
                case '\\':
                case '/':
                    c = '/';
                    // fall through
                default:
                    buffer[writePos++] = c;
                    break;
            }
        }
        String str = new String(buffer, 0, writePos);
        // Strip an optional leading slash before a Windows drive letter
        int driveOffset = 0;
        // This applies on every OS. For example "/C:/dir" and "C:\dir" both become "C:/dir".
        // Setting driveOffset to 2 lets the colon at index 1 pass the colon check below.
        Matcher m = WINDOWS_ABSOLUTE.matcher(str);
        if (m.matches()) {
            if (! absolute) {
                return(new IllegalArgumentException("Only relative paths are "
                                               + "allowed" + alsoCheck + " : \""
                                               + path + '"'));
            }
            driveOffset = 2;
            str         = m.group(1);
        }
        // Leading double slashes are UNC paths on Windows
        if (str.startsWith("//")) {
            // Any OS name containing "win" in any case counts as Windows.
            if (osName.toLowerCase().contains("win")) {
                if (! allowUNC.contains(upperOption)
                    && ! allowUnc){
                    return(new IllegalArgumentException("UNC paths not allowed"
                                                        + alsoCheck
                                                        + " for security"
                                                        + " reasons: \""
                                                        + path + '"'));
                }
            } else {
                // Convert leading double slash to single elsewhere
                str = str.replaceFirst("^//", "/");
            }
        }
        // Colons can only be the second char, after a drive
        if (str.lastIndexOf((int) ':') >= driveOffset) {
            return(new IllegalArgumentException("Colons may only be "
                                               + "used for Windows drive letters"
                                               + alsoCheck
                                               + ": \"" + path + '"'));
        }
        if (! absolute) {
            // buffer[0] is the first character after any "file:" prefix, already converted to '/'.
            // Drive-letter paths were rejected earlier in this mode.
            if (buffer[0] == '/') {
                return(new IllegalArgumentException("Only relative paths are "
                                                + "allowed" + alsoCheck + ": "
                                                + path + '"'));
            }
        }
        // Don't navigate upward
        if ((! allowUpward.contains(upperOption))
            && ! allowUnc) {
            // This matches any segment that starts with "..", so "a/..b" is rejected as well as
            // "a/../b". An upward or UNC allowance for the option skips the check.
            if (str.startsWith("..")
                || str.contains("/..")) {
                return(new IllegalArgumentException("Relative paths" + alsoCheck
                                                    + " may not navigate "
                                                    + "upward: \""
                                                    + path + '"'));
            }
        }
        // The file is not checked for existence.
        return(new File(str));
    }   
}
