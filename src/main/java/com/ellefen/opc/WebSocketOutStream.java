/*
 * Encodes each write call as one final binary WebSocket frame, with the length header sized to the
 * payload. When masking, a fresh random 4-byte key goes into every header, and payload bytes are
 * XORed with it through a fixed scratch buffer in chunks. Pong replies queued by the reading side
 * are held in a buffer locked on itself and written before and after each data frame, so a pong
 * never lands inside a frame.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class WebSocketOutStream extends OutputStream {

  /**
   * Size of the masking scratch buffer; a larger masked payload is masked and written in chunks of
   * this size, all within one frame.
   */
  static final int MAX_FRAME_SIZE = 8192;

  protected OutputStream out;
  protected byte[] maskBuffer;
  /**
   * Room for 2 base bytes, up to 8 length bytes and 4 key bytes.
   */
  protected final byte[] header = new byte[16];
  protected boolean masked;
  private byte maskBit;
  private int maskOffset;
  /**
   * The next key; only its low 32 bits are used, and it is replaced after each use.
   */
  private long maskSeed;
  private final static long MASK_SEED_STEP = 3142987L;
  private static final SecureRandom MASK_RANDOM = new SecureRandom();
  private byte[] singleByte = new byte[1];

  // Pong response to PING
  protected byte[] pongBuffer = new byte[131];
  /**
   * Zero means no pong is waiting.
   */
  protected int pongLength = 0;


  public WebSocketOutStream(OutputStream stream, boolean masked) {
    init(masked);
    out = stream;
    if (masked) {
      maskBuffer = new byte[MAX_FRAME_SIZE];
    }
  }

  /**
   * Leaves out unset; the caller chooses the masking buffer size.
   */
  public WebSocketOutStream(boolean masked, int bufferSize) {
    init(masked);
    if (masked) {
      maskBuffer = new byte[bufferSize];
    }
  }

  private void init(boolean masked) {
    // Every frame is FIN plus BINARY, so each write is one complete message.
    header[0] = (byte) (0x80 | PayloadType.BINARY);
    this.masked = masked;
    if (masked) {
      maskBit = (byte) 0x80;
      maskSeed = MASK_RANDOM.nextLong();
    } else {
      maskBit = 0;
    }
  }

  @Override
  public void write(int b) throws IOException {
    singleByte[0] = (byte) b;
    write(singleByte, 0, 1);
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  @Override
  public void write(byte[] buffer, int start, int length) throws IOException {
    // Sending any queued pong first keeps it out of the frame about to be written.
    sendPongBytes();
    int hdr = buildFrameHeader(length);
    out.write(header, 0, hdr);
    if (masked) {
      int remaining = length;
      while (0 != remaining) {
        int payloadLength = Math.min(MAX_FRAME_SIZE, remaining);
        // The key is read from the header just built at maskOffset; index & 3 restarts per chunk,
        // which lines up because MAX_FRAME_SIZE is a multiple of 4.
        copyAndMaskBytes(maskBuffer, buffer, start, payloadLength);
        out.write(maskBuffer, 0, payloadLength);
        start += payloadLength;
        remaining -= payloadLength;
      }
    } else {
      out.write(buffer, start, length);
    }
    sendPongBytes();
  }

  public void copyAndMaskBytes(byte[] output, byte[] input, int offset, int payloadLength) {
    int index;
    for (index = 0; index < payloadLength; index++) {
      output[index] = (byte) (input[offset + index] ^ header[maskOffset + (index & 3)]);
    }
  }

  /**
   * For 300 masked bytes: the length takes marker 126 plus 2 bytes (4), the key fills
   * header[4..7], maskOffset becomes 4, and 8 is returned.
   */
  public int buildFrameHeader(int payloadLength) {
    int hdrLength = setFrameLength(payloadLength);
    if (masked) {
      setMask(header, hdrLength);
      maskOffset = hdrLength;
      hdrLength += 4;
    }
    return hdrLength;
  }

  private void setMask(byte[] hdr, int offset) {
    hdr[offset] = (byte) (maskSeed & 0xffL);
    hdr[offset + 1] = (byte) ((maskSeed >> 8) & 0xffL);
    hdr[offset + 2] = (byte) ((maskSeed >> 16) & 0xffL);
    hdr[offset + 3] = (byte) ((maskSeed >> 24) & 0xffL);
    maskSeed = MASK_RANDOM.nextLong();
  }

  private int setFrameLength(int payloadLength) {
    int hdrLength;
    if (payloadLength < PayloadType.LENGTH_16_MARKER) {
      header[1] = (byte) (maskBit | payloadLength);
      hdrLength = 2;
    } else if (payloadLength < 0x10000) {
      header[1] = (byte) (maskBit | 0x7E);
      ByteBuffer.wrap(header, 2, 2).putShort((short) payloadLength);
      hdrLength = 4;
    } else {
      header[1] = (byte) (maskBit | PayloadType.LENGTH_64_MARKER);
      // The int is written as 8 bytes; the high four are zero for a non-negative length.
      ByteBuffer.wrap(header, 2, 8).putLong(payloadLength);
      hdrLength = 10;
    }
    return hdrLength;
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  protected void setPongFrame(byte[] pongHdr, byte[] payload) {
    synchronized (pongBuffer) {
      // A masking side sends its pong masked too, with the key after the two header bytes.
      int start = masked ? 6 : 2;
      pongLength = payload.length + start;
      pongBuffer[0] = pongHdr[0];
      pongBuffer[1] = (byte) (pongHdr[1] | maskBit);
      if (masked) {
        setMask(pongBuffer, 2);
      }
      for (int i = 0; i < payload.length; i++) {
        // Each payload byte is XORed with the key just stored at pongBuffer[2..5].
        pongBuffer[start + i] = masked ? (byte) (payload[i] ^ pongBuffer[2 + (i & 3)]) : payload[i];
      }
    }
  }

  protected void sendPongBytes() throws IOException {
    synchronized (pongBuffer) {
      if (0 != pongLength) {
        out.write(pongBuffer, 0, pongLength);
        // Cleared once written so each pong goes out once; a newer ping queued before then
        // replaces the older pong.
        pongLength = 0;
      }
    }
  }
}
