package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Abstract base class for transliteration objects. This class defines the
 * interface to all transliteration objects
 *
 */
public abstract class UtilTransliterator {
    /**
     * Enables exceptions for invalid encoded data unless the system property
     * allowExceptionForInvalidEncodedData is set to "false".
     */
    protected UtilTransliterator() {
	// The flag is static and reset to true by every constructor before the property is read again,
	// so creating any instance re-applies the current property value for all instances.
	try {
	    allowExceptionForInvalidEncodedData = true;
	    // Under a security manager, reading a system property can be refused; doPrivileged lets
	    // the property read run with this class's own permissions, and any failure leaves the flag
	    // at true.
	    AccessController.doPrivileged(new PrivilegedAction() {
		@Override
		public Object run() {
		    String allowStringTruncation = System.getProperty("allowExceptionForInvalidEncodedData");
		    // Only the value "false", in any letter case, turns exceptions off; an absent property
		    // or any other value leaves them on.
		    if (allowStringTruncation != null && allowStringTruncation.equalsIgnoreCase("false")) {
			allowExceptionForInvalidEncodedData = false;
		    }
		    return null;
		}
	    });
	} catch (Throwable t) {
	    /*
	     * If we get an AccessControlException or security exception, just
	     * leave the setting enabled
	     */
	}
    }

    public abstract boolean isFixedBytesPerChar();

    /**
     * Used to size the bytes cache; a return of 0 is treated as 1.
     */
    public abstract int getMaxBytesPerChar();

    /**
     * Used to size the chars cache; a return of 0 is treated as 1.
     */
    public abstract int getMaxCharsPerByte();

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param toTranslit
     *	The UCS2 (Java) chars to be encoded
     * @param fromIndex
     *	The start position of the area to be encoded
     * @param charCount
     *	The number of chars to be encoded
     * @return The transliterated string
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract byte[] encode(char[] toTranslit, int fromIndex, int charCount) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param toTranslit
     *	The UCS2 (Java) char[] everything being encoded
     * @param fromCharIndex
     *	The start position of the area to be encoded
     * @param charCount
     *	The number of chars to be encoded
     * @param encoded
     *	The output buffer
     * @param fromByteIndex
     *	The index at which to insert the encoded data
     * @return The number of bytes encoded
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract int encode(char[] toTranslit, int fromCharIndex, int charCount, byte[] encoded, int fromByteIndex) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param toTranslit
     *	The Java string to be encoded
     * @return The transliterated string
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract byte[] encode(String toTranslit) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param toTranslit
     *	The Java string to be encoded
     * @param encoded
     *	The output buffer
     * @param fromIndex
     *	The index in the output buffer at which to insert the encoded data
     * @return The number of bytes encoded
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract int encode(String toTranslit, byte[] encoded, int fromIndex) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param toTranslit
     *	The Java string to be encoded
     * @param charsWritten
     *	An array which, after return, contains the number of valid bytes in the
     *	result.
     * @return The transliterated bytes
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract byte[] encode(String toTranslit, int[] charsWritten) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param source
     *	The input
     * @param maxChars
     *	The number of chars to be encoded
     * @param result
     *	The destination
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract void encode(InputStream source, int maxChars, OutputStream result) throws UtilException;

    /**
     * Transliterate from UCS2 (Java) charset to a character set native to
     * derived classes of this class.
     *
     * @param source
     *	The input
     * @param maxChars
     *	The number of chars to be encoded
     * @param result
     *	The destination
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract void encode(Reader source, int maxChars, OutputStream result) throws UtilException;

    /**
     * Transliterate from a (byte |UTF-8| or ASCII) charset native to derived
     * classes to UCS2 (Java) charset.
     *
     * @param toTranslit
     *	The raw byte array to be decoded
     * @param fromIndex
     *	The position to start decoding from
     * @param byteCount
     *	The number of bytes to look at (not necessarily to translate)
     * @return The resulting Java string
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract String decode(byte[] toTranslit, int fromIndex, int byteCount) throws UtilException;

    /**
     * Transliterate from a (byte |UTF-8| or ASCII) charset native to derived
     * classes to UCS2 (Java) charset.
     *
     * @param toTranslit
     *	The raw byte array to be decoded
     * @param fromIndex
     *	The position to start decoding from
     * @param byteCount
     *	The number of bytes to look at (not necessarily to translate)
     * @param result
     *	The destination array
     * @param resultIndex
     *	The position from which to insert the decoded data
     * @return The number of chars decoded
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract int decode(byte[] toTranslit, int fromIndex, int byteCount, char[] result, int resultIndex) throws UtilException;

    /**
     * Transliterate from a (byte |UTF-8| or ASCII) charset native to derived
     * classes to UCS2 (Java) charset.
     *
     * @param toTranslit
     *	The raw byte array to be decoded
     * @param fromIndex
     *	The position to start decoding from
     * @param byteCount
     *	The number of bytes to look at (not necessarily to translate)
     * @param maxChars
     *	The number of chars to return; if more bytes are decoded they are
     *	truncated; if less the result is right padded with ' ' characters
     * @return The resulting Java string
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract String decode(byte[] toTranslit, int fromIndex, int byteCount, int maxChars) throws UtilException;

    static final char[] EMPTY_CHAR_ARRAY = new char[0];
    static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * When encoding data that is invalid or not in the encoding, should
     * conversion exit with an error
     */
    static boolean allowExceptionForInvalidEncodedData;

    /**
     * An empty string, to save some memory.
     */
    public static String EMPTY_STRING = "";

    /**
     * Largest number of units moved per pass by the stream encode methods, which also size the
     * caches to this value before looping.
     */
    protected int streamChunkSize = 256;

    private static int DEFAULT_CACHE_SIZE = 256;
    /**
     * Both caches start as the shared empty arrays and are replaced only by larger arrays; no
     * method here ever shrinks them.
     */
    protected byte[] bytesCache = EMPTY_BYTE_ARRAY;
    protected char[] charsCache = EMPTY_CHAR_ARRAY;

    /**
     * Holds the reader only long enough for the anonymous stream's field initializer to capture
     * it; the method is synchronized so two concurrent calls cannot swap readers through this
     * field.
     */
    private Reader _r;

    /**
     * Returns a stream of the low bytes of the characters decoded from a
     * native byte stream. Each decoded character appears as a single byte in
     * the resulting stream.
     *
     * @param in
     *	A stream of bytes in the native encoding represented by the
     *	transliterator
     * @return A byte stream
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public synchronized InputStream decodeAsAsciiStream(final InputStream in) throws UtilException {
	_r = decodeAsReader(in);
	return new InputStream() {
	    private Reader r = _r;
	    private char[] chars;

	    @Override
	    public int read() throws IOException {
		int i = r.read();
		if (i == -1) {
		    return -1;
		}
		// Only the low byte of each char is kept, so chars above 0xFF lose their high byte; -1
		// still marks end of stream.
		return i & 0xFF;
	    }

	    @Override
	    public int read(byte[] toByteArray, int offset, int byteCount) throws IOException {
		// Scratch array grows to the largest request seen and is reused afterwards.
		if (chars == null || chars.length < byteCount) {
		    chars = new char[byteCount];
		}
		int charsRead = r.read(chars, 0, byteCount);
		// A count of 0 or -1 is passed straight through and the target array is left untouched.
		if (charsRead == -1 || charsRead == 0) {
		    return charsRead;
		}
		for (int ii = 0; ii < charsRead; ++ii) {
		    toByteArray[ii + offset] = (byte) chars[ii];
		}
		return charsRead;
	    }

	    @Override
	    public void close() throws IOException {
		r.close();
	    }
	};
    }

    /**
     * Returns a Reader over the characters decoded from a native byte stream.
     *
     * @param in
     *	A stream of bytes in the native encoding represented by the
     *	transliterator
     * @return A UCS2 Reader
     * @exception com.ellefen.util.UtilException
     *	Conversion failed according to the rules represented or defined in
     *	transliteration.properties
     */
    public abstract Reader decodeAsReader(final InputStream in) throws UtilException;

    public abstract InputStream decodeAsUCS2ByteStream(final InputStream in, final int count) throws UtilException;

    /**
     * Sets the size of the cache(s) to be used to something relatively small
     * (the default cache size)
     */
    public void setDefaultCacheSize() {
	setCacheSize(DEFAULT_CACHE_SIZE);
    }

    /**
     * Sets the size (number of characters) that can be represented by the bytes
     * cache.
     *
     * @param charCount
     *	The new maximum number of decoded characters
     */
    public void setBytesCacheSize(int charCount) {
	// Size is bytes per char times charCount, e.g. 100 chars at 3 bytes per char needs 300 bytes;
	// an equal or smaller need keeps the current array.
	int factor = getMaxBytesPerChar();
	if (factor == 0) {
	    factor = 1;
	}

	if (factor * charCount > this.bytesCache.length) {
	    this.bytesCache = new byte[factor * charCount];
	}
    }

    /**
     * Sets the size of the chars cache.
     *
     * @param charCount
     *	The new maximum number of (UCS2) characters
     */
    public void setCharsCacheSize(int charCount) {
	// The test compares charCount itself with the current length, while the allocation is factor *
	// charCount, e.g. 100 chars with factor 2 allocates 200.
	if (charCount > this.charsCache.length) {
	    int factor = getMaxCharsPerByte();
	    if (factor == 0) {
		factor = 1;
	    }

	    this.charsCache = new char[factor * charCount];
	}
    }

    /**
     * Both caches are sized for the same number of characters.
     */
    public void setCacheSize(int charCount) {
	this.setCharsCacheSize(charCount);
	this.setBytesCacheSize(charCount);
    }

    /**
     * Returns the live shared array; its contents change on the next call that uses the cache.
     */
    public byte[] getBytesCache() {
	return this.bytesCache;
    }

    /**
     * A larger request is rounded up to a multiple of 256, e.g. 300 becomes 512; a smaller request
     * returns the current array, which may be longer than size.
     */
    public byte[] getBytesCache(int size) {
	if (this.bytesCache.length < size) {
	    // Round up to a multiple of 256
	    this.bytesCache = new byte[(size + 255) & ~255];
	}

	return this.bytesCache;
    }

    public char[] getCharsCache() {
	return this.charsCache;
    }

    /**
     * Strips everything from the first space, tab or '#' onward.
     */
    private static String deComment(String s) {
	// Each cut keeps only the text before the marker, so whichever marker comes first decides the
	// result, e.g. "Cp1252 # note" gives "Cp1252".
	int i = s.indexOf((int)' ');
	if (i != -1) {
	    s = s.substring(0, i);
	}

	i = s.indexOf((int)'\t');
	if (i != -1) {
	    s = s.substring(0, i);
	}

	i = s.indexOf((int)'#');
	if (i != -1) {
	    s = s.substring(0, i);
	}

	return s;
    }

    /**
     * Only the digits 0 to 9 count; an empty string returns true.
     */
    private static boolean isNumeric(String s) {
	int length = s.length();
	for (int ii = 0; ii < length; ++ii) {
	    char c = s.charAt(ii);
	    if (c < '0') {
		return false;
	    }
	    if (c > '9') {
		return false;
	    }
	}

	return true;
    }

    private static Properties cachedProperties;

    /**
     * Creates a new and appropriate transliterator
     *
     * @param charsetName
     *	The name of the charset/character encoding to represent
     * @param bundle
     *	A collection of properties set by the user
     * @deprecated
     * @return A new Transliterator
     */
    @Deprecated
    public static UtilTransliterator GetNewTransliterator(String charsetName, Properties bundle) throws UtilException {
	return getNewTransliterator(charsetName, bundle);
    }

    /**
     * Creates a new and appropriate transliterator
     *
     * @param charsetName
     *	The name of the charset/character encoding to represent
     * @param bundle
     *	A collection of properties set by the user
     * @return A new Transliterator
     */
    public static UtilTransliterator getNewTransliterator(String charsetName, Properties bundle) throws UtilException {
	String chosenImplementationName, chosenImplementationType;

	// The properties are loaded once and shared by every later call.
	if (cachedProperties == null) {
	    cachedProperties = new com.ellefen.util.UtilResource(com.ellefen.util.UtilResourceLocator.class, "transliteration.properties").getAsProperties();
	}

	// Try the VM's MS932 first; fall back to the 932 lookup if unavailable
	if (charsetName.equalsIgnoreCase("VMMS932")) {
	    try {
		// If the VM's MS932 cannot be built, lookup continues as if "932" had been given, which
		// becomes "Cp932" unless an alias entry exists.
		return new UtilTransliteratorUsingVM("MS932");
	    } catch (UtilException ue) {
		charsetName = "932";
	    }
	}

	// Alias keys are looked up upper-cased, so aliases match in any letter case.
	String lookUpName = cachedProperties.getProperty("translit.alias." + charsetName.toUpperCase());

	if (lookUpName != null) {
	    // Get rid of any comments
	    chosenImplementationName = deComment(lookUpName);
	} else if (charsetName.startsWith("CP")) {
	    // Only an upper-case "CP" prefix is rewritten, e.g. "CP1252" becomes "Cp1252"; "cp1252"
	    // passes through unchanged.
	    chosenImplementationName = "Cp" + charsetName.substring(2);
	} else if (isNumeric(charsetName)) {
	    // A bare number gets the prefix, e.g. "1252" becomes "Cp1252".
	    chosenImplementationName = "Cp" + charsetName;
	} else {
	    // Use what was given
	    chosenImplementationName = charsetName;
	}

	// Default to VM
	chosenImplementationType = "VM";

	// Special cases for the built-in implementations
	if (chosenImplementationName.equals("ASCII")) {
	    chosenImplementationType = "ASCII";
	}

	if (chosenImplementationName.equals("UCS2")) {
	    chosenImplementationType = "UCS2";
	}

	if (chosenImplementationName.equals("UTF8")) {
	    chosenImplementationType = "UTF8";
	}

	// Name and type entries in the properties file take precedence over the defaults chosen above.
	lookUpName = cachedProperties.getProperty("translit.name." + chosenImplementationName);
	String lookUpType = cachedProperties.getProperty("translit.type." + chosenImplementationName);

	// The USEVMFOR300CHARSET property forces the VM implementation for Cp300
	if ("Cp300".equalsIgnoreCase(chosenImplementationName)
		&& "true".equalsIgnoreCase(bundle.getProperty("USEVMFOR300CHARSET"))) {
	    // bundle is read only when the name is Cp300, so only that case needs a non-null bundle; a
	    // "true" value overrides any table entry for Cp300.
	    lookUpName = chosenImplementationName;
	    lookUpType = "VM";
	}

	if (lookUpName == null) {
	    lookUpName = chosenImplementationName;
	}

	if (lookUpType == null) {
	    lookUpType = chosenImplementationType;
	}

	// Table types append ".t" to the looked-up name, e.g. "Cp300" gives "Cp300.t".
	if ("TABLE".equalsIgnoreCase(lookUpType)) {
	    String className = lookUpName + ".t";
	    return new DecodingCache(className);
	}

	if ("ICU_TABLE".equalsIgnoreCase(lookUpType)) {
	    String className = lookUpName + ".t";
	    return new UtilTransliteratorUsingICUTable(className);
	}

	if ("CLASS".equalsIgnoreCase(lookUpType)) {
	    try {
		// The class needs a no-argument constructor and must extend this class; a missing class
		// gives error 1006, and any other failure, including a failed cast, gives error 1010.
		return (UtilTransliterator) Class.forName(lookUpName).newInstance();
	    } catch (ClassNotFoundException cnfe) {
		throw new UtilException(1006, lookUpName);
	    } catch (Exception e) {
		throw new UtilException(1010, lookUpName);
	    }
	}

	// FORCEVM and VM build the same object.
	if ("FORCEVM".equalsIgnoreCase(lookUpType)) {
	    return new UtilTransliteratorUsingVM(lookUpName);
	}

	if ("VM".equalsIgnoreCase(lookUpType)) {
	    return new UtilTransliteratorUsingVM(lookUpName);
	}

	if ("ASCII".equalsIgnoreCase(lookUpType)) {
	    return new UtilTransliteratorForASCII();
	}

	if ("UCS2".equalsIgnoreCase(lookUpType)) {
	    return new UtilTransliteratorForUCS2();
	}

	if ("UTF8".equalsIgnoreCase(lookUpType)) {
	    return new UtilTransliteratorForUTF8();
	}

	// Any type not listed above gives error 1004.
	throw new UtilException(1004);
    }

    protected abstract UtilDecoder createDecoder() throws UtilException;

    protected abstract UtilEncoder createEncoder() throws UtilException;

    /**
     * Holds at most one decoder; getDecoder hands it out and clears it, and a release replaces any
     * spare already held.
     */
    protected UtilDecoder spareDecoder = null;

    public UtilDecoder getDecoder() throws UtilException {
	synchronized(this) {
	    if (this.spareDecoder == null) {
		return this.createDecoder();
	    }

	    UtilDecoder decoder = this.spareDecoder;
	    this.spareDecoder = null;
	    return decoder;
	}
    }

    public void releaseDecoder(UtilDecoder decoder) {
	synchronized(this) {
	    this.spareDecoder = decoder;
	}
    }

    /**
     * Holds at most one encoder under the same rules as spareDecoder.
     */
    protected UtilEncoder spareEncoder = null;

    public UtilEncoder getEncoder() throws UtilException {
	synchronized(this) {
	    if (this.spareEncoder == null) {
		return this.createEncoder();
	    }

	    UtilEncoder encoder = this.spareEncoder;
	    this.spareEncoder = null;
	    return encoder;
	}
    }

    public void releaseEncoder(UtilEncoder encoder) {
	synchronized(this) {
	    this.spareEncoder = encoder;
	}
    }
}
