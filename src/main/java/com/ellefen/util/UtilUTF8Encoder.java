/*
 * Encodes chars to UTF-8 over repeated encode calls, using four bytes per surrogate pair. Bytes
 * that do not fit in dst are kept in m_leftOverBytes, and encodeWithLeftOverBytes writes them
 * first on the next call. When a high surrogate ends src, its lead byte is written and the char is
 * kept in m_leftOverChar until encodeWithLeftOverChars pairs it with the next char. With flush
 * set, a split char throws instead of being held.
 */
package com.ellefen.util;

/**
 * UTF-8 encoder
 */
public class UtilUTF8Encoder extends UtilEncoder {
	private static final int MAX_CHAR_SIZE = 4;
	private byte[] m_leftOverBytes = new byte[MAX_CHAR_SIZE];
	private int m_leftOverByteCount = 0;
	private char m_leftOverChar;
	private boolean m_haveLeftOverChar = false;

	public int encode(char[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstLen,
			boolean flush) throws UtilException {
		// Returns early when src is empty with nothing pending, or when dst has no room. Under
		// flush, any state still pending at this point is an error.
		if ((srcLen == 0) && (m_leftOverByteCount == 0) && (!m_haveLeftOverChar)
				|| dstLen == 0) {
			if (flush) {
				if ((m_leftOverByteCount > 0) || m_haveLeftOverChar) {
					throw UtilException
							.createTransliterationFailedException("Destination buffer too small or partial character encountered!"); //$NON-NLS-1$
				}
				reset();
			}
			m_charCount = m_byteCount = 0;
			return 0;
		}

		int nd = dstLen, ns = srcLen;

		// Pending bytes are drained before any new char is read. The helper sets m_charCount and
		// m_byteCount, and these values then advance both cursors.
		if (m_leftOverByteCount != 0) {
			encodeWithLeftOverBytes(src, srcOffset, srcLen, dst, dstOffset, dstLen);
			ns -= m_charCount;
			nd -= m_byteCount;
			srcOffset += m_charCount;
			dstOffset += m_byteCount;
		} else if (m_haveLeftOverChar && srcLen == 0) {
			if (flush) {
				throw UtilException
						.createTransliterationFailedException("Missing surrogate half!"); //$NON-NLS-1$
			}
		} else if (m_haveLeftOverChar) {
			encodeWithLeftOverChars(src, srcOffset, srcLen, dst, dstOffset, dstLen);
			ns -= m_charCount;
			nd -= m_byteCount;
			srcOffset += m_charCount;
			dstOffset += m_byteCount;
		}

		while (ns > 0 && nd > 0) {
			char x = src[srcOffset];

			if (x >= 0x0000 && x <= 0x007F) {
				// First block is the US-ASCII block. The UTF-8 representation is a single byte
				dst[dstOffset++] = (byte) x;
				nd--;
				ns--;
				srcOffset++;
				continue;
			}

			// Covers 0x80 to 0x7FF; for example, 0xE9 gives 0xC3 0xA9.
			if (x <= 0x07FF) {
				// The second block has a UTF-8 representation of 2 bytes
				dst[dstOffset] = (byte) (0xC0 | ((x >> 6) & 0x1F));
				// If only the lead byte fits, the continuation byte is saved, the char counts as
				// consumed, and nd = 0 ends the loop.
				if (nd == 1) {
					if (flush) {
						throw UtilException
								.createTransliterationFailedException("Destination buffer too small."); //$NON-NLS-1$
					} else {
						m_leftOverBytes[0] = (byte) (0x80 | (x >> 0) & 0x3F);
						m_leftOverByteCount = 1; // Second byte has been stored in leftOverBytes
						nd = 0;
					}
				} else {
					dst[dstOffset + 1] = (byte) (0x80 | (x >> 0) & 0x3F);
					nd -= 2;
					dstOffset += 2;
					srcOffset++;
				}
				ns--;
				continue;
			}

			// Matches 0xD800 to 0xDFFF, and x is taken as the first half of a pair with the
			// following char.
			if ((x & 0xF800) == 0xD800) {
				// x is a surrogate; combined with the next char it forms a 4 byte sequence
				if (ns == 1) {
					if (flush) {
						throw UtilException
								.createTransliterationFailedException("Missing surrogate half!"); //$NON-NLS-1$
					} else {
						// The second half has not arrived, so the lead byte is computed from x
						// alone and x is kept for encodeWithLeftOverChars.
						dst[dstOffset++] = (byte) (0xF0 | ((((x << 10) + 0 - 0x35FDC00)) >>> 18));
						nd--;
						m_leftOverChar = x;
						m_haveLeftOverChar = true;
						ns = 0;
					}
				} else {
					char y = src[srcOffset + 1];
					// 0x35FDC00 equals (0xD800 << 10) + 0xDC00 - 0x10000, so this yields the
					// supplementary code point; for example, 0xD83D, 0xDE00 gives 0x1F600, written
					// as F0 9F 98 80.
					int codePoint = (x << 10) + y - 0x35FDC00;
					if (nd >= 4) {
						dst[dstOffset] = (byte) ((codePoint >>> 18) | 0xF0);
						dst[dstOffset + 1] = (byte) (((codePoint >>> 12) & 0x3F) | 0x80);
						dst[dstOffset + 2] = (byte) (((codePoint >>> 6) & 0x3F) | 0x80);
						dst[dstOffset + 3] = (byte) ((codePoint & 0x3F) | 0x80);
						dstOffset += 4;
						nd -= 4;
						ns -= 2;
						srcOffset += 2;
						continue;
					}

					if (flush) {
						throw UtilException
								.createTransliterationFailedException("Destination buffer too small."); //$NON-NLS-1$
					} else {
						// With one to three bytes of room, the leading bytes are written and the
						// rest are saved in order. Both chars count as consumed.
						if (nd == 3) {
							dst[dstOffset] = (byte) ((codePoint >>> 18) | 0xF0);
							dst[dstOffset + 1] = (byte) (((codePoint >>> 12) & 0x3F) | 0x80);
							dst[dstOffset + 2] = (byte) (((codePoint >>> 6) & 0x3F) | 0x80);
							m_leftOverBytes[0] = (byte) ((codePoint & 0x3F) | 0x80);
							m_leftOverByteCount = 1;
						} else if (nd == 2) {
							dst[dstOffset] = (byte) ((codePoint >>> 18) | 0xF0);
							dst[dstOffset + 1] = (byte) (((codePoint >>> 12) & 0x3F) | 0x80);
							m_leftOverBytes[0] = (byte) (((codePoint >>> 6) & 0x3F) | 0x80);
							m_leftOverBytes[1] = (byte) ((codePoint & 0x3F) | 0x80);
							m_leftOverByteCount = 2;
						} else {
							dst[dstOffset] = (byte) ((codePoint >>> 18) | 0xF0);
							m_leftOverBytes[0] = (byte) (((codePoint >>> 12) & 0x3F) | 0x80);
							m_leftOverBytes[1] = (byte) (((codePoint >>> 6) & 0x3F) | 0x80);
							m_leftOverBytes[2] = (byte) ((codePoint & 0x3F) | 0x80);
							m_leftOverByteCount = 3;
						}
						nd = 0;
						ns -= 2;
					}
				}
			} else {
				// The remaining BMP characters take 3 bytes in UTF-8
				dst[dstOffset] = (byte) (0xE0 | ((x >> 12) & 0x0F));
				// Three-byte chars, e.g. 0x20AC gives E2 82 AC. With fewer than three bytes of
				// room, the lead byte already written stays and the remaining bytes are saved.
				if (nd < 3) {
					if (flush) {
						throw UtilException
								.createTransliterationFailedException("Destination buffer too small."); //$NON-NLS-1$
					} else {
						if (nd == 1) {
							m_leftOverBytes[0] = (byte) (0x80 | ((x >> 6) & 0x3F));
							m_leftOverBytes[1] = (byte) (0x80 | (x & 0x3F));
							m_leftOverByteCount = 2;
						} else {
							dst[dstOffset + 1] = (byte) (0x80 | ((x >> 6) & 0x3F));
							m_leftOverBytes[0] = (byte) (0x80 | (x & 0x3F));
							m_leftOverByteCount = 1;
						}
						nd = 0;
						ns--;
					}
				} else {
					dst[dstOffset + 1] = (byte) (0x80 | ((x >> 6) & 0x3F));
					dst[dstOffset + 2] = (byte) (0x80 | (x & 0x3F));
					dstOffset += 3;
					nd -= 3;
					ns--;
					srcOffset++;
					continue;
				}

			}
		}

		// A char whose bytes are still pending counts as consumed, because its remaining bytes now
		// live in m_leftOverBytes.
		m_charCount = srcLen - ns;
		m_byteCount = dstLen - nd;
		return m_byteCount;
	}

	/**
	 * Completes the pair begun when a high surrogate ended the previous src. It combines that
	 * surrogate with src[srcOffset] and writes the three continuation bytes, saving any that do
	 * not fit. The caller guarantees that srcLen and dstLen are each at least one.
	 */
	private void encodeWithLeftOverChars(char[] src, int srcOffset, int srcLen, byte[] dst,
			int dstOffset, int dstLen) {
		char x = src[srcOffset];
		int codePoint = (m_leftOverChar << 10) + x - 0x35FDC00;
		if (dstLen < 3) {
			if (dstLen == 2) {
				dst[dstOffset] = (byte) (0x80 |((codePoint >>> 12) & 0x3F));
				dst[dstOffset + 1] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
				m_leftOverBytes[0] = (byte) (0x80 | (codePoint & 0x3F));
				m_leftOverByteCount = 1;
				m_byteCount = 2;
			} else { // dstLen == 1
				dst[dstOffset] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
				m_leftOverBytes[0] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
				m_leftOverBytes[1] = (byte) (0x80 | (codePoint & 0x3F));
				m_leftOverByteCount = 2;
				m_byteCount = 1;
			}
		} else {
			dst[dstOffset] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
			dst[dstOffset + 1] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
			dst[dstOffset + 2] = (byte) (0x80 | (codePoint & 0x3F));
			m_byteCount = 3;
		}
		m_charCount = 1;
		m_haveLeftOverChar = false;
	}

	/**
	 * Copies as many pending bytes as fit and shifts the rest to the front of the buffer; for
	 * example, three pending bytes with dstLen 1 writes one and keeps two. No chars are consumed.
	 */
	private void encodeWithLeftOverBytes(char[] src, int srcOffset, int srcLen, byte[] dst,
			int dstOffset, int dstLen) {
		int n = (m_leftOverByteCount <= dstLen) ? m_leftOverByteCount : dstLen;
		for (int i = 0; i < n; i++) {
			dst[dstOffset + i] = m_leftOverBytes[i];
		}
		m_charCount = 0;
		m_byteCount = n;
		m_leftOverByteCount = m_leftOverByteCount - n;
		if (m_leftOverByteCount > 0) {
			for (int i = 0; i < m_leftOverByteCount; i++) {
				m_leftOverBytes[i] = m_leftOverBytes[n + i];
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.util.UtilEncoder#hasState()
	 */
	public boolean hasState() {
		if (m_leftOverByteCount != 0 || m_haveLeftOverChar) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.util.UtilEncoder#reset()
	 */
	public void reset() {
		m_leftOverByteCount = 0;
		m_haveLeftOverChar = false;
	}

}
