/*
 * Holds the WebSocket frame opcodes and the two 7-bit length values that signal a 16-bit or 64-bit
 * extended length follows.
 */
package com.ellefen.opc;

public class PayloadType {
  public static final int CONTINUATION = 0x0;
  public static final int TEXT = 0x1;
  public static final int BINARY = 0x2;
  public static final int CLOSE = 0x8;
  public static final int PING = 0x9;
  public static final int PONG = 0xA;
  public static final int LENGTH_16_MARKER = 0x7E;
  public static final int LENGTH_64_MARKER = 0x7F;

  private PayloadType() {
  }
}
