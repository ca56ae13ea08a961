/*
 * Decodes WebSocket frames from the raw input into a plain stream of payload bytes. Each read
 * pulls a new frame header once the current payload is used up, then copies payload bytes,
 * unmasking them when that frame's header set the mask bit. Ping frames are read fully and handed
 * to the shared WebSocketOutStream as a pending pong, pong frames are skipped, and both restore
 * the previous opcode so data continues. Only binary, continuation, ping and pong opcodes are
 * accepted; any other opcode throws.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class WebSocketInStream extends InputStream {

  /**
   * Subtracted in available() so bytes that may belong to a not-yet-read frame header are not
   * counted as payload.
   */
  static final int MAX_HEADER_LENGTH = 12;

  protected InputStream stream;
  private final WebSocketOutStream outStream;
  /**
   * Position in the 4-byte key, reset to 0 at each frame, so unmasking carries on correctly across
   * several partial reads of one frame.
   */
  private int maskOffset = 0;
  /**
   * Payload bytes of the current frame still unread; 0 makes the next read fetch a new header.
   */
  protected int payloadLength;
  private boolean fin = false;
  protected byte opcode = -1;
  protected byte previousOpcode = -1;
  protected boolean masked;

  private final byte[] maskKey = new byte[4];
  private final byte[] singleByte = new byte[1];
  private final byte[] headerBuffer = new byte[2];
  private final byte[] pongHeader = new byte[2];
  /**
   * Replaced for each frame with an array of exactly the extended-length plus mask-key bytes that
   * frame has.
   */
  private byte[] extHeader = new byte[MAX_HEADER_LENGTH];

  public WebSocketInStream(InputStream stream, WebSocketOutStream outStream) {
    this.stream = stream;
    this.outStream = outStream;
  }

  @Override
  public int available() throws IOException {
    // After the last frame is used up, estimates from the raw bytes minus a header allowance,
    // clamped at 0: 20 raw bytes give 8. Otherwise returns what is left of the current frame, even
    // if fewer bytes have arrived.
    if (fin && 0 == payloadLength) {
      int result = stream.available() - MAX_HEADER_LENGTH;
      return result > -1 ? result : 0;
    } else {
      return payloadLength;
    }
  }

  @Override
  public int read() throws IOException {
    // Masking with 0xff turns byte 0xFF into 255, so it is not mistaken for the -1 end marker.
    return -1 != read(singleByte) ? (int) singleByte[0] & 0xff : -1;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int result = 0;
    while (0 == result) {
      // Frames with no payload, and ping or pong frames that processPayloadType zeroes, are passed
      // over until a frame with data arrives; end of stream at a frame boundary returns -1.
      while (0 == payloadLength) {
        if (!readFrame()) {
          return -1;
        }
        processPayloadType();
      }
      // Never reads past the current frame: with 5 payload bytes left and 100 requested, at most 5
      // are read.
      result = readPayloadBytes(buffer, offset, Math.min(payloadLength, length));
      if (-1 == result) {
        throw new IOException("Unexpected end of WebSocket Frame");
      }
      payloadLength -= result;
      length -= result;
    }
    return result;
  }

  protected void processPayloadType() throws IOException {
    if (PayloadType.PING == opcode) {
      queueThePong(payloadLength);
      payloadLength = 0;
      opcode = previousOpcode;
    } else if (PayloadType.PONG == opcode) {
      consumePayloadBytes(payloadLength);
      payloadLength = 0;
      opcode = previousOpcode;
    }
  }

  /**
   * Returns after the first underlying read that yields bytes, or -1 at end of stream; masked
   * bytes are unmasked in place.
   */
  private int readPayloadBytes(byte[] buffer, int offset, int length) throws IOException {
    int bytesRead;
    int result = 0;
    while (0 == result) {
      int n = stream.read(buffer, offset, length);
      if (-1 == n) {
        return -1;
      }
      bytesRead = n;
      if (masked) {
        maskPayloadBytes(buffer, offset, bytesRead);
      } else {
        offset += bytesRead;
      }
      result += bytesRead;
      length -= bytesRead;
    }
    return result;
  }

  protected boolean readFrame() throws IOException {
    int newOffset = 0;
    // Each frame has its own key, so the key position restarts at 0.
    maskOffset = newOffset;

    int n = readAll(headerBuffer);
    if (headerBuffer.length == n) {
      validatePayloadTypeByte();
    } else {
      if (-1 == n) {
        return false;
      }
      throw new IOException("Invalid WebSocket Frame");
    }

    processFrameHeader();
    return true;
  }

  private void processFrameHeader() throws IOException {
    // first check mask byte
    byte lengthByte = headerBuffer[1];
    masked = (lengthByte & 0x80) != 0;

    // then length
    int payloadLen = (byte) (0x7F & lengthByte);
    int maskLen = masked ? 4 : 0;
    int extLen = 0;
    if (payloadLen == PayloadType.LENGTH_64_MARKER) {
      extLen = 8;
    } else if (payloadLen == PayloadType.LENGTH_16_MARKER) {
      extLen = 2;
    }
    int headerLen = extLen + maskLen;
    // For example, a masked frame with marker 126 reads 6 more bytes: two length bytes, then the
    // four key bytes.
    extHeader = new byte[headerLen];
    if (0 != headerLen) {
      if (headerLen != readAll(extHeader)) {
        throw new IOException("Invalid WebSocket Frame");
      }
      payloadLen = processExtHeader(payloadLen, extLen);
    }

    payloadLength = payloadLen;
  }

  /**
   * Fills the whole buffer and returns its length, or returns -1 if the stream ends first, even
   * after a partial fill.
   */
  public int readAll(byte[] buffer) throws IOException {
    int totalCount = buffer.length;
    int count;
    int remaining = totalCount;
    while (remaining > 0) {
      count = stream.read(buffer, buffer.length - remaining, remaining);
      if (-1 == count) {
        return count;
      }
      remaining -= count;
    }
    return totalCount;
  }

  private int processExtHeader(int length, int lengthBytes) {
    ByteBuffer buf = ByteBuffer.wrap(extHeader);

    // getShort is signed, so a 16-bit length of 65535 comes back as -1 and the next step turns it
    // into 65535; an 8-byte length is cut to its low 32 bits.
    if (length >= PayloadType.LENGTH_16_MARKER) {
      length = 2 == lengthBytes ? (int) buf.getShort() : (int) buf.getLong();
    }

    if (length < 0) {
      length += 65536;
    }

    // The key follows the extended length, starting at index 0, 2 or 8.
    if (masked) {
      int idex = lengthBytes;
      maskKey[0] = extHeader[idex++];
      maskKey[1] = extHeader[idex++];
      maskKey[2] = extHeader[idex++];
      maskKey[3] = extHeader[idex];
    }
    return length;
  }

  void validatePayloadTypeByte() throws IOException {
    byte tempByte = headerBuffer[0];
    fin = (tempByte & 0x80) != 0;
    byte newPayload = (byte) (tempByte & 0xf);
    // A continuation frame leaves opcode and previousOpcode as they were, so it inherits the type
    // of the frame it continues.
    if (0 == newPayload) {
      return;
    }

    // Saved before overwriting so a ping or pong frame can hand the data opcode back afterwards.
    previousOpcode = opcode;
    opcode = newPayload;

    if (PayloadType.PING == opcode || PayloadType.PONG == opcode) {
      return;
    }
    if (PayloadType.BINARY != opcode) {
      throw new IOException(
          "PAYLOAD_TYPE_BINARY, PAYLOAD_TYPE_CONTINUATION, PAYLOAD_TYPE_PING, PAYLOAD_TYPE_PONG != opcode, was " + opcode);
    }
  }

  /**
   * Queue up a Pong response in the OutStream
   *
   * @param len size of payload
   * @throws IOException when the payload is too long or reading fails
   */
  protected void queueThePong(int len) throws IOException {
    if (len > 125) {
      throw new IOException("INVALID PING/PONG payload length, max 125 bytes, was " + len);
    }
    // Keeps the ping's FIN and reserved bits and swaps in the pong opcode; the length drops the
    // mask bit, which setPongFrame sets again for its own side.
    pongHeader[0] = (byte) ((headerBuffer[0] & 0xf0) | PayloadType.PONG);
    pongHeader[1] = (byte) (headerBuffer[1] & 0x7f);
    byte[] pong = new byte[len];
    // The ping payload is read fully and unmasked with the ping's key before it is echoed.
    readAll(pong);
    if (masked) {
      maskPayloadBytes(pong, 0, len);
    }
    outStream.setPongFrame(pongHeader, pong);
  }

  void consumePayloadBytes(int n) throws IOException {
    // Any short skip is treated as a truncated frame and throws.
    int skipped = (int) stream.skip(n);
    if (skipped != n) {
      throw new IOException("Unexpected end of WebSocket Frame");
    }
  }

  /**
   * XORs each byte with key byte maskOffset mod 4; since maskOffset persists between calls, after
   * 6 bytes the next call starts at key byte 2.
   */
  public void maskPayloadBytes(byte[] buffer, int startpos, int length) {
    while (length > 0) {
      buffer[startpos] ^= maskKey[maskOffset & 3];
      maskOffset++;
      length--;
      startpos++;
    }
  }

  public void close() throws IOException {
    stream.close();
  }

  /**
   * The base skip reads through read(), so skipped bytes still pass through framing and unmasking.
   */
  public long skip(long n) throws IOException {
    return super.skip(n);
  }

  /**
   * Mark and reset act on the raw framed bytes; the frame position fields here are not saved or
   * restored.
   */
  public synchronized void mark(int readlimit) {
    stream.mark(readlimit);
  }

  public synchronized void reset() throws IOException {
    stream.reset();
  }

  public boolean markSupported() {
    return stream.markSupported();
  }

}
