package com.ellefen.util;

/**
 * UTF-8 decoder
 */
public class UtilUTF8Decoder extends UtilDecoder {
	private static final int MAX_CHAR_SIZE = 4;
	/**
	 * Lead and continuation bytes of a sequence cut off at the end of src; m_leftOverByteCount
	 * says how many are valid.
	 */
	private byte[] m_leftOverBytes = new byte[MAX_CHAR_SIZE];
	private int m_leftOverByteCount = 0;
	/**
	 * Low surrogate still owed when dst had room only for the high surrogate; it is written before
	 * any saved bytes are considered.
	 */
	private char m_leftOverChar;
	private boolean m_haveLeftOverChar = false;
	static final char REPLACEMENT_CHAR = '\ufffd';

	public int decode(byte[] src, int srcOffset, int srcLen, char[] dst, int dstOffset, int dstLen,
			boolean flush) throws UtilException {

		// Dest buffer size is zero or the source is empty and there is
		// no pending char from previous decode calls
		if ((srcLen == 0) && (!m_haveLeftOverChar)
				|| dstLen == 0) {
			if (flush) {
				if (((m_leftOverByteCount != 0) || m_haveLeftOverChar)
						&& UtilTransliterator.allowExceptionForInvalidEncodedData) {
					throw UtilException
							.createTransliterationFailedException("Destination buffer too small or partial character encountered!"); //$NON-NLS-1$
				}
				reset();
			}
			m_charCount = m_byteCount = 0;
			return 0;
		}

		// First finish up the previously started conversion
		int ns = srcLen, nd = dstLen;
		if (m_haveLeftOverChar) {
			dst[dstOffset++] = m_leftOverChar;
			nd--;
			m_haveLeftOverChar = false;
		} else if (m_leftOverByteCount != 0) {
			// The helper reports what it used through m_charCount and m_byteCount; both are
			// overwritten with the call totals at the end.
			decodeWithLeftOverBytes(src, srcOffset, srcLen, dst, dstOffset, dstLen);
			nd -= m_charCount;
			ns -= m_byteCount;
			dstOffset += m_charCount;
			srcOffset += m_byteCount;
		}

		// Now process the remaining region of src. Only whole characters are
		// decoded. Any byte sequence at the end of the src which doesn't
		// represent a whole character will be saved until the next call to
		// this method. The only exception is if flush argument is set to
		// true. When true an incomplete byte sequence is replaced with
		// the replacement character
		while (ns > 0 && nd > 0) {
			byte b = src[srcOffset];
			// Plain ASCII: b is non-negative here, so the cast needs no masking.
			if ((b & 0x80) == 0) {
				// Single byte character
				dst[dstOffset++] = (char) b;
				srcOffset++;
				ns--;
				nd--;
				continue;
			}
			
			if ((b & 0xE0) == 0xC0) {
				// 0xC0 <= b < 0xE0
				// Two byte character encoding
				if (ns == 1) {
					// Replace the encoded bytes in the src buffer with the
					// replacement character in the dst buffer
					if (flush) {
						if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
							throw UtilException
									.createTransliterationFailedException("Incomplete character encountered."); //$NON-NLS-1$
						}
						dst[dstOffset++] = UtilUTF8Decoder.REPLACEMENT_CHAR;
						srcOffset++;
						ns--;
						nd--;
						break;
					} else {
						m_leftOverBytes[0] = b;
						m_leftOverByteCount = 1; // Save the lead byte to the m_leftOverBytes
						ns = 0;
						break;
					}
				}

				// No validation is done on the decoded character
				dst[dstOffset++] = (char) (((b & 0x1F) << 6) | (src[srcOffset + 1] & 0x3F));
				srcOffset += 2;
				ns -= 2;
				nd--;
				continue;
			} else if ((b & 0xF0) == 0xE0) {
				// 0xE0 <= b < 0xF0
				// Three byte encoding
				if (ns >= 3) {
					// No validation is done on the decoded character
					dst[dstOffset++] = (char) (((b & 0xF) << 12) | ((src[srcOffset + 1] & 0x3F) << 6) | (src[srcOffset + 2] & 0x3F));
					srcOffset += 3;
					ns -= 3;
					nd--;
					continue;
				}

				if (flush) {
					if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
						throw UtilException
								.createTransliterationFailedException("Incomplete character encountered."); //$NON-NLS-1$
					}
					// Replace the incorrectly encoded bytes in the src buffer with the
					// replacement character in the dst buffer and ignore the rest of
					// the src bytes
					dst[dstOffset++] = UtilUTF8Decoder.REPLACEMENT_CHAR;
					srcOffset += ns;
					ns -= ns;
					nd--;
					break;
				} else {
					m_leftOverBytes[0] = b;
					// ns is 1 or 2 here, so at most the lead and one continuation byte are saved.
					m_leftOverByteCount = ns; // Stores only lead or both lead and first Continuation bytes
					// Now save remaining bytes
					for (int i = 1; i < ns; i++) {
						m_leftOverBytes[i] = src[++srcOffset];
					}
					ns = 0;
					break;
				}
			} else if ((b & 0xF8) == 0xF0) {
				// 0xF0 <= b < 0xF8
				// Four byte character encoding

				if (ns < 4) {
					if (flush) {
						if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
							throw UtilException
									.createTransliterationFailedException("Incomplete character encountered."); //$NON-NLS-1$
						}
						dst[dstOffset++] = UtilUTF8Decoder.REPLACEMENT_CHAR;
						srcOffset += ns;
						ns -= ns;
						nd--;
						break;
					} else {
						m_leftOverBytes[0] = b;
						// ns is 1 to 3 here; the rest of the sequence is expected on the next
						// call.
						m_leftOverByteCount = ns;
						// Now save remaining bytes
						for (int i = 1; i < ns; i++){
							m_leftOverBytes[i] = src[++srcOffset]; 
						} 
						ns = 0;
						break;
					}
				}

				// No validation is done on the decoded character; the result
				// is split into a surrogate pair
				int codePoint = ((b & 0xF) << 18) | ((src[srcOffset + 1] & 0x3F) << 12)
						| ((src[srcOffset + 2] & 0x3F) << 6) | (src[srcOffset + 3] & 0x3F);
				// High surrogate: (cp >> 10) + 0xD7C0; for U+1F600, 0x7D + 0xD7C0 = 0xD83D, and
				// the low surrogate below is 0x200 | 0xDC00 = 0xDE00.
				dst[dstOffset++] = (char) ((codePoint >> 10) + 0xD7C0);
				if (nd == 1) {
					if (flush) {
						if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
							throw UtilException
									.createTransliterationFailedException("Insufficient buffer space for surrogate character."); //$NON-NLS-1$
						}
						dst[dstOffset - 1] = UtilUTF8Decoder.REPLACEMENT_CHAR;
						srcOffset += 4;
						ns -= 4;
						nd--;
						break;
					} else {
						// Only the high surrogate fit; the low half waits in m_leftOverChar while
						// the four bytes still count as consumed.
						m_leftOverChar = (char) ((codePoint & 0x3FF) | 0xDC00);
						m_haveLeftOverChar = true;
						nd--;
					}
				} else {
					dst[dstOffset++] = (char) ((codePoint & 0x3FF) | 0xDC00);
					nd -= 2;
				}

				srcOffset += 4;
				ns -= 4;
				continue;
			} else {
				// Reached for stray continuation bytes (0x80..0xBF) and for 0xF8..0xFF; one byte
				// is replaced and decoding goes on with the next.
				if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
					throw UtilException
							.createTransliterationFailedException("Invalid byte sequence encountered."); //$NON-NLS-1$
				}
				//
				// If we reach here we have encountered an invalid character. To try and
				// maximize the data transfered we will try to convert as much data
				// as possible.
				//
				dst[dstOffset++] = UtilUTF8Decoder.REPLACEMENT_CHAR;
				srcOffset++;
				ns--;
				nd--;
				continue;
			}
		}

		// Update char and byte counts
		m_charCount = dstLen - nd;
		m_byteCount = srcLen - ns;
		return m_charCount;
	}

	/**
	 * Completes the sequence begun in m_leftOverBytes from the start of src. If src is still too
	 * short, the new bytes are appended to the saved ones and nothing is written (m_charCount 0).
	 */
	private void decodeWithLeftOverBytes(byte[] src, int srcOffset, int srcLen, char[] dst,
			int dstOffset, int dstLen) throws UtilException {
		byte b1 = m_leftOverBytes[0];
		byte b2 = 0;
		byte b3 = 0;
		byte b4 = 0;
		if ((b1 & 0xE0) == 0xC0) {
			dst[dstOffset] = (char) (((b1 & 0x1F) << 6) | (src[srcOffset] & 0x3F));
			m_charCount = 1;
			m_byteCount = 1;
			m_leftOverByteCount = 0;
		} else if ((b1 & 0xF0) == 0xE0) {
			if (m_leftOverByteCount == 1) {
				// If there are enough bytes use them or save them for later
				if (srcLen == 1) {
					m_leftOverBytes[1] = src[srcOffset];
					m_leftOverByteCount = 2;
					m_charCount = 0;
					m_byteCount = 1;
					return;
				}
				b2 = src[srcOffset];
				b3 = src[srcOffset + 1];
				m_byteCount = 2;

			} else { // m_leftOverByteCount == 2
				b2 = m_leftOverBytes[1];
				b3 = src[srcOffset];
				m_byteCount = 1;
			}

			dst[dstOffset] = (char) (((b1 & 0xF) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
			m_charCount = 1;
			m_leftOverByteCount = 0;

		} else if ((b1 & 0xF8) == 0xF0) {
			if (m_leftOverByteCount == 1) {

				// If there are enough bytes use them or save them for later
				if (srcLen == 1) {
					m_leftOverBytes[1] = src[srcOffset];
					m_leftOverByteCount = 2;
					m_charCount = 0;
					m_byteCount = 1;
					return;
				} else if (srcLen == 2) {
					m_leftOverBytes[1] = src[srcOffset];
					m_leftOverBytes[2] = src[srcOffset + 1];
					m_leftOverByteCount = 3;
					m_charCount = 0;
					m_byteCount = 2;
					return;
				}

				b2 = src[srcOffset];
				b3 = src[srcOffset + 1];
				b4 = src[srcOffset + 2];
				m_byteCount = 3;
				
			} else if (m_leftOverByteCount == 2) {
				if (srcLen== 1) {
					m_leftOverBytes[2] = src[srcOffset];
					m_leftOverByteCount = 3;
					m_charCount = 0;
					m_byteCount = 1;
					return;
				}
				b2 = m_leftOverBytes[1];
				b3 = src[srcOffset];
				b4 = src[srcOffset + 1];
				m_byteCount = 2;
			} else if (m_leftOverByteCount == 3) {
				b2 = m_leftOverBytes[1];
				b3 = m_leftOverBytes[2];
				b4 = src[srcOffset];
				m_byteCount = 1;
			} else {
				// All four bytes are already saved
				b2 = m_leftOverBytes[1];
				b3 = m_leftOverBytes[2];
				b4 = m_leftOverBytes[3];
				m_byteCount = 0;
			}

			int codePoint = ((b1 & 0xF) << 18) | ((b2 & 0x3F) << 12) | ((b3 & 0x3F) << 6)
					| (b4 & 0x3F);
			dst[dstOffset] = (char) ((codePoint >> 10) + 0xD7C0);
			// No room for the low surrogate; it is kept in m_leftOverChar for the next call.
			if (dstLen == 1) {
				m_leftOverChar = (char) ((codePoint & 0x3FF) | 0xDC00);
				m_haveLeftOverChar = true;
				m_leftOverByteCount = 0;
				m_charCount = 1;
				return;
			}
			// No validation is done on the decoded character
			dst[dstOffset + 1] = (char) ((codePoint & 0x3FF) | 0xDC00);
			m_charCount = 2;
			m_leftOverByteCount = 0;
		} else {
			if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
				throw UtilException
						.createTransliterationFailedException("Invalid byte sequence encountered."); //$NON-NLS-1$
			}
			//
			// If we reach here we have encountered an invalid character. To try and
			// maximize the data transfered we will try to convert as much data
			// as possible.
			//
			dst[dstOffset++] = REPLACEMENT_CHAR;
			m_charCount = 1;
			m_leftOverByteCount = 0;
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.util.UtilDecoder#hasState()
	 */
	public boolean hasState() {
		if (m_leftOverByteCount != 0 || m_haveLeftOverChar) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.util.UtilDecoder#reset()
	 */
	public void reset() {
		m_leftOverByteCount = 0;
		m_haveLeftOverChar = false;
	}
}
