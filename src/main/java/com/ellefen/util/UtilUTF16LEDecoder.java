/*
 * Turns little-endian UTF-16 bytes into chars over repeated decode calls, two bytes per char, with
 * no surrogate checks. An odd trailing byte is held in m_leftOverByte until the next call supplies
 * its partner, and flush marks the end of input. Each call records the chars written and bytes
 * consumed in m_charCount and m_byteCount.
 */
package com.ellefen.util;

/**
 * UTF-16 Little endian decoder
 */
public class UtilUTF16LEDecoder extends UtilDecoder {
	private byte m_leftOverByte = 0;
	private boolean m_haveLeftOverByte = false;

	public int decode(byte[] src, int srcOffset, int srcLen, char[] dst, int dstOffset, int dstLen,
			boolean flush) throws UtilException {

		if ((srcLen == 0) || (dstLen == 0)) {
			if (flush) {
				if ((m_haveLeftOverByte) && (UtilTransliterator.allowExceptionForInvalidEncodedData)) {
					throw UtilException
							.createTransliterationFailedException("Destination buffer too small or partial character encountered!"); //$NON-NLS-1$
				}
				reset();
			}
			m_charCount = 0;
			m_byteCount = 0;
			return 0;
		}

		int ns = srcLen, nd = dstLen;
		if (m_haveLeftOverByte) {
			// The saved byte is the low half and the first new byte is the high half, so saved
			// 0x41 followed by 0x00 gives 'A'.
			dst[dstOffset++] = (char) ((((src[srcOffset++] & 0xFF) << 8) | (m_leftOverByte & 0xFF)));
			ns--;
			nd--;
			m_haveLeftOverByte = false;
		}

		while (ns > 0 && nd > 0) {
			// For a lone final byte without flush, the byte is saved and counted as consumed. With
			// flush it becomes '?', unless exceptions are enabled.
			if (ns == 1) {
				if (flush) {
					if (UtilTransliterator.allowExceptionForInvalidEncodedData) {
						throw UtilException
								.createTransliterationFailedException("Incomplete character encountered."); //$NON-NLS-1$
					}
					dst[dstOffset++] = '?';
					ns--;
					nd--;
					m_haveLeftOverByte = false;
					break;
				} else {
					m_leftOverByte = src[srcOffset];
					m_haveLeftOverByte = true;
					ns = 0;
					break;
				}
			}

			// No validation is done on the decoded character
			dst[dstOffset++] = (char) (((src[srcOffset + 1] & 0xFF) << 8) | (src[srcOffset] & 0xFF));
			srcOffset += 2;
			ns -= 2;
			nd--;
		}

		// Update the counts
		m_charCount = dstLen - nd;
		m_byteCount = srcLen - ns;
		return m_charCount;
	}

	public boolean hasState() {
		return m_haveLeftOverByte;
	}

	public void reset() {
		m_haveLeftOverByte = false;
	}
}
