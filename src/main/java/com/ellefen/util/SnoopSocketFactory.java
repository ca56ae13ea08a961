package com.ellefen.util;

import java.net.Socket;
import java.util.Properties;

import com.ellefen.jdbcsnoop.SnoopSocket;

/**
 * The configure methods cast sock to SnoopSocket, so they accept only sockets from
 * createSnoopSocket, and any other socket throws ClassCastException.
 */
public final class SnoopSocketFactory {
    private static String revision = "$Revision$";

  /**
   * Create an instance of the com.ellefen.jdbcsnoop.SnoopSocket class
   * wrapping the given socket.
   *
   * @param sock An instance of the Socket class to be used for the 
   *             communication.
   * @param consoleProps The properties passed to the SnoopSocket
   * @return A SnoopSocket instance
   * @throws CodecException if the SnoopSocket cannot be created
   *
   * @see SnoopSocket
   */
  public static java.net.Socket createSnoopSocket(java.net.Socket sock, Properties consoleProps)
      throws CodecException {
    // Catches every Throwable, errors included, and reports error 1031 with only the message, not
    // the original exception.
    try {
      return new com.ellefen.jdbcsnoop.SnoopSocket(sock, consoleProps);
    } catch (Throwable t) {
      throw new CodecException(1031, t.getMessage());
    }
  }

  /**
   * Set the logging configuration of the Snoop Socket
   */
  public static void configureSnoopLogging(java.net.Socket sock, int logLevel, String logFile, boolean removeNonPrint) {
    ((com.ellefen.jdbcsnoop.SnoopSocket)sock).setLogging(logLevel, logFile, removeNonPrint);
  }
    
  /**
   * Set the trace configuration of the Snoop Socket
   */
  public static void configureSnoopTrace(java.net.Socket sock, int traceLevel, int maxTraceEntries, String traceFile) {
    ((com.ellefen.jdbcsnoop.SnoopSocket)sock).setTrace(traceLevel, maxTraceEntries, traceFile);
  }

}
