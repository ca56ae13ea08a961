package com.ellefen.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sequential writer. Each write lands at currentPos, which advances by the number of bytes stored.
 */
public class UtilTempBufferOutputStream extends OutputStream {
        public UtilTempBufferOutputStream(UtilTempBuffer paramUtilTempBuffer) {
                this.tempBuffer = paramUtilTempBuffer;
                this.currentPos = 0;
        }

        public void write(int paramInt) throws IOException {
                try {
                        int i = this.tempBuffer.write(this.currentPos, (byte) paramInt);
			// A negative count from the buffer marks a partial write, and its magnitude still
			// advances the position. Zero means nothing fit, and that is reported as error 1023.
			if(i < 0)
				i = -i;
                        this.currentPos += i;
			if(i == 0)
				throw new IOException(getExceptionMessage(1023, "The temp buffer is full"));
                }catch(UtilException localUtilException) {
                        throw new IOException(localUtilException.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
                }
        }

        public void write(byte[] paramArrayOfByte) throws IOException {
                write(paramArrayOfByte, 0, paramArrayOfByte.length);
        }

        public void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException
        {
                try {
			int i = this.tempBuffer.write(this.currentPos, paramArrayOfByte, paramInt1, paramInt2);
			if(i < 0)
				i = -i;
                        this.currentPos += i;
			if(i == 0 || i < paramInt2)
				throw new IOException(getExceptionMessage(1023, "The temp buffer is full"));
                }catch(UtilException localUtilException) {
                        throw new IOException(localUtilException.getMessage());
                } catch (NullPointerException e) {
                        throw new IOException(getExceptionMessage(1017));
                }
        }

        public void close() throws IOException
        {
                // Clearing the buffer makes later writes fail with IOException 1017 through the
                // NullPointerException handler.
                this.tempBuffer = null;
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
