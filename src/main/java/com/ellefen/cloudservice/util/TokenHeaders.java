/*
 * Checks HMAC-signed request headers against a key that is built once from configuration. isSigned
 * holds the shared check: both headers must be present, the timestamp must lie within the allowed
 * age on either side of the server clock, and the decoded token must equal the HMAC of the
 * timestamp text plus a suffix. The suffix is empty for hasValidToken and a colon followed by the
 * operation name for verify. The SecretKeySpec is shared, while a new Mac is built for every
 * check.
 */
package com.ellefen.cloudservice.util;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the signed token headers that trusted callers send in place of an IP check. The
 * HMacKeyManager element's attributes give the key, in hexadecimal ("key"), and the algorithm
 * ("algorithm", HmacSHA256 when absent). A request carries the time it was signed, in milliseconds, in
 * TIMESTAMP_HEADER and the Base64 HMAC of that text in TOKEN_HEADER; the token is valid when it
 * matches and the time is within MAX_AGE_MS of the server clock. A token for one operation of the
 * public API (verify) is the HMAC of the time, a colon and the operation name.
 */
public class TokenHeaders
{
	public static final String TIMESTAMP_HEADER = "X-DAS-Timestamp";
	public static final String TOKEN_HEADER = "X-DAS-Token";

	private static final String KEY_PROPERTY = "key";
	private static final String ALGORITHM_PROPERTY = "algorithm";
	private static final String DEFAULT_ALGORITHM = "HmacSHA256";
	/**
	 * Five minutes, or 300,000 ms.
	 */
	private static final long MAX_AGE_MS = 5 * 60 * 1000;

	private final SecretKeySpec key;

	public TokenHeaders (Properties pProperties) throws NoSuchAlgorithmException, InvalidKeyException, DecoderException
	{
		String keyText = pProperties.getProperty (KEY_PROPERTY);

		if ((keyText == null) || keyText.isEmpty ())
		{
			throw new InvalidKeyException ("HMacKeyManager has no " + KEY_PROPERTY + " attribute");
		}
		// Hex.decodeHex throws DecoderException for an odd number of digits or a non-hex
		// character; trim lets whitespace around the attribute through.
		key = new SecretKeySpec (Hex.decodeHex (keyText.trim ()),
		                         pProperties.getProperty (ALGORITHM_PROPERTY, DEFAULT_ALGORITHM));
		// Fails here, not on the first request, when the algorithm or key is unusable.
		newMac ();
	}

	public boolean hasValidToken (HttpServletRequest pRequest)
	{
		return isSigned (pRequest, "");
	}

	/**
	 * True when the request carries a valid token for the operation.
	 */
	public boolean verify (HttpServletRequest pRequest, String pOperation)
	{
		return isSigned (pRequest, ":" + pOperation);
	}

	private boolean isSigned (HttpServletRequest pRequest, String pSuffix)
	{
		String timestamp = pRequest.getHeader (TIMESTAMP_HEADER);
		String token = pRequest.getHeader (TOKEN_HEADER);

		if ((timestamp == null) || (token == null))
		{
			return false;
		}
		try
		{
			// Math.abs accepts timestamps in the past and in the future. With a clock of
			// 1,000,000, a header of 1,250,000 (gap 250,000) passes, while 1,400,000 (gap 400,000)
			// fails. A header that is not a number throws NumberFormatException, which is an
			// IllegalArgumentException and is caught below.
			if (Math.abs (DateFormats.currentTimeMillis - Long.parseLong (timestamp)) > MAX_AGE_MS)
			{
				return false;
			}
			// The signed text is the header exactly as sent, not the parsed number, so "0123" and
			// "123" need different tokens.
			byte[] expected = newMac ().doFinal ((timestamp + pSuffix).getBytes (StandardCharsets.UTF_8));
			// MessageDigest.isEqual takes the same time wherever the bytes first differ. A token
			// that is not Base64 makes decode throw IllegalArgumentException, and the request
			// counts as unsigned.
			return MessageDigest.isEqual (expected, Base64.getDecoder ().decode (token));
		}
		catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeyException ex)
		{
			return false;
		}
	}

	private Mac newMac () throws NoSuchAlgorithmException, InvalidKeyException
	{
		// A Mac holds state between calls, so each check gets its own instance instead of sharing
		// one between threads.
		Mac mac = Mac.getInstance (key.getAlgorithm ());
		mac.init (key);
		return mac;
	}
}
