/*
 * Writes bytes one after another into a UtilTempBuffer at a private position that starts at 0.
 * Each write passes currentPos to the buffer's positional write and advances by the count it
 * returns, taking a negative count by its magnitude. A write that stores nothing, or less than
 * requested, raises a "temp buffer is full" IOException. After close the buffer is null, so later
 * writes fail with error 1017.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.OutputStream;

public class UtilTempBufferOutputStream extends OutputStream {
        public UtilTempBufferOutputStream(UtilTempBuffer tempBuffer) {
                this.tempBuffer = tempBuffer;
                this.currentPos = 0;
        }

        public void write(int b) throws IOException {
                try {
                        int written = this.tempBuffer.write(this.currentPos, (byte) b);
			if(written < 0)
				written = -written;
                        // The position advances before the full check, so bytes that did fit stay
                        // counted even when the exception follows.
                        this.currentPos += written;
			if(written == 0)
				throw new IOException(getExceptionMessage(1023, "The temp buffer is full"));
                }catch(UtilException e) {
                        throw new IOException(e.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
                }
        }

        public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
                try {
			int written = this.tempBuffer.write(this.currentPos, b, off, len);
			if(written < 0)
				written = -written;
                        this.currentPos += written;
			// For example, len 100 with a return of -60 gives written 60: currentPos moves by 60,
			// then the exception is thrown.
			if(written == 0 || written < len)
				throw new IOException(getExceptionMessage(1023, "The temp buffer is full"));
                }catch(UtilException e) {
                        throw new IOException(e.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
                }
        }

        public void close() throws IOException
        {
                this.tempBuffer = null;
                // -1 marks the stream as closed; later writes fail through the null buffer.
                this.currentPos = -1;
        }

        private String getExceptionMessage(int errorCode) {
                return new UtilException(errorCode).getMessage();
        }
        private String getExceptionMessage( int errorCode, String tmpExtraInfo) {
                    return new UtilException(errorCode, tmpExtraInfo).getMessage();
        }

	private static String footprint = "$Revision$";
        private UtilTempBuffer tempBuffer;
        private long currentPos;
}
