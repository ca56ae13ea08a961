/*
 * Writes chars as little-endian UTF-16 bytes, low byte first, over repeated encode calls. When
 * only one output byte is left, the char's high byte is held in m_leftOverByte and written first
 * on the next call; under flush that case throws instead.
 */
package com.ellefen.util;

/**
 * UTF-16 Little endian encoder
 */
public class UtilUTF16LEEncoder extends UtilEncoder {
	private byte m_leftOverByte = 0;
	private boolean m_haveLeftOverByte = false;

	public int encode(char[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstLen,
			boolean flush) throws UtilException {
		// A pending high byte lets a call with an empty src still go on to write that byte.
		if ((srcLen == 0 && !m_haveLeftOverByte) || (dstLen == 0)) {
			if (flush) {
				if (m_haveLeftOverByte) {
					throw UtilException
							.createTransliterationFailedException("Destination buffer too small or partial character encountered!"); //$NON-NLS-1$
				}
				reset();
			}
			m_charCount = 0;
			m_byteCount = 0;
			return 0;
		}

		int nd = dstLen, ns = srcLen;
		if (m_haveLeftOverByte) {
			dst[dstOffset++] = m_leftOverByte;
			nd--;
			m_haveLeftOverByte = false;
		}

		while (nd > 0 && ns > 0) {
			char c = src[srcOffset++];
			dst[dstOffset++] = (byte) (c & 0xFF);
			if (nd == 1) {
				if (flush) {
					throw UtilException
							.createTransliterationFailedException("Destination buffer too small."); //$NON-NLS-1$
				} else {
					m_leftOverByte = (byte) ((c >>> 8) & 0xFF);
					m_haveLeftOverByte = true;
					nd = 0;
				}
			} else {
				dst[dstOffset++] = (byte) ((c >>> 8) & 0xFF);
				nd -= 2;
			}
			ns--;
		}
		// A char whose high byte is still pending counts as consumed.
		m_charCount = srcLen - ns;
		m_byteCount = dstLen - nd;
		return m_byteCount;
	}

	public boolean hasState() {
		return m_haveLeftOverByte;
	}

	public void reset() {
		m_haveLeftOverByte = false;
	}

}
