/*
 * Wraps an already connected socket so that its byte streams carry WebSocket frames, while every
 * other socket call goes to the wrapped socket unchanged. Reads through getInputStream return
 * frame payloads with the framing removed, and each write through getOutputStream goes out as one
 * binary frame. One output stream is created and shared with the input stream, so pong replies
 * queued while reading are sent on that same connection around the next write. The masked flag
 * only decides whether outgoing frames carry a mask key. Closing closes the frame streams first
 * and then the wrapped socket.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Only the methods overridden below forward to the wrapped socket; any other Socket method runs on
 * this object's own, separately constructed base socket.
 */
public class OpcWebSocket extends Socket {

  private final Socket socket;
  /**
   * Passed to every WebSocketOutStream created here; true makes each outgoing frame and pong carry
   * a fresh mask key.
   */
  protected final boolean masked;
  /**
   * Both streams are created lazily, at most once each, and the same instances are returned on
   * every later call.
   */
  protected WebSocketInStream inStream;
  protected WebSocketOutStream outStream;

  public Socket getSocket() {
    return socket;
  }

  public OpcWebSocket(Socket socket, boolean masked) {
    this.masked = masked;
    this.socket = socket;
  }

  @Override
  public void close() throws IOException {
    // Either stream may still be null if it was never requested, so each is closed only if it
    // exists.
    if (null != inStream) {
      inStream.close();
    }
    if (null != outStream) {
      outStream.close();
    }
    socket.close();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // The output stream must exist before the input stream, because the input stream queues pong
    // replies into it; so asking only for input still builds the writer.
    if (null == outStream) {
      outStream = new WebSocketOutStream(socket.getOutputStream(), masked);
    }
    if (null == inStream) {
      inStream = new WebSocketInStream(socket.getInputStream(), outStream);
    }
    return inStream; // NOSONAR
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // This is the instance the input stream holds, so pongs queued by reads are written before and
    // after the next frame sent through it.
    if (null == outStream) {
      outStream = new WebSocketOutStream(socket.getOutputStream(), masked);
    }
    return outStream;
  }

  /**
   * From here on each call forwards to the wrapped socket; framing affects only the two streams
   * above.
   */
  @Override
  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  @Override
  public int getPort() {
    return socket.getPort();
  }

  @Override
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  @Override
  public SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress(); //NOSONAR
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    return socket.getLocalSocketAddress(); //NOSONAR
  }

  @Override
  public SocketChannel getChannel() {
    return socket.getChannel();
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return socket.getTcpNoDelay();
  }

  @Override
  public void setSoLinger(boolean on, int linger) throws SocketException {
    socket.setSoLinger(on, linger);
  }

  @Override
  public void sendUrgentData(int data) throws IOException {
    socket.sendUrgentData(data);
  }

  @Override
  public void setOOBInline(boolean on) throws SocketException {
    socket.setOOBInline(on);
  }

  @Override
  public boolean getOOBInline() throws SocketException {
    return socket.getOOBInline();
  }

  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  @Override
  public void setSendBufferSize(int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  @Override
  public int getSendBufferSize() throws SocketException {
    return socket.getSendBufferSize();
  }

  @Override
  public void setReceiveBufferSize(int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  @Override
  public int getReceiveBufferSize() throws SocketException {
    return socket.getReceiveBufferSize();
  }

  @Override
  public void setKeepAlive(boolean on) throws SocketException {
    socket.setKeepAlive(on);
  }

  @Override
  public boolean getKeepAlive() throws SocketException {
    return socket.getKeepAlive();
  }

  @Override
  public void setTrafficClass(int trafficClass) throws SocketException {
    socket.setTrafficClass(trafficClass);
  }

  @Override
  public void setReuseAddress(boolean on) throws SocketException {
    socket.setReuseAddress(on);
  }

  @Override
  public boolean getReuseAddress() throws SocketException {
    return socket.getReuseAddress();
  }

  @Override
  public void shutdownInput() throws IOException {
    socket.shutdownInput();
  }

  @Override
  public void shutdownOutput() throws IOException {
    socket.shutdownOutput();
  }

  @Override
  public String toString() {
    return socket.toString();
  }

  @Override
  public boolean isConnected() {
    return socket.isConnected();
  }

  @Override
  public boolean isBound() {
    return socket.isBound();
  }

  @Override
  public boolean isClosed() {
    return socket.isClosed();
  }

  @Override
  public boolean isOutputShutdown() {
    return socket.isOutputShutdown();
  }

  @Override
  public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    socket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }
}
