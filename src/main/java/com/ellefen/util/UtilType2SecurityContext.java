/*
 * Declares the token-exchange contract for a security context bound to a target name, together
 * with package identifiers and request flags. Each token is produced from the peer's previous
 * token, using either a fixed flag set or flags the caller passes, and cleanup ends the context.
 */
package com.ellefen.util;

public abstract class UtilType2SecurityContext extends UtilSecurityContext {
  private static String footprint="$Revision$";

  public static final int SECURITY_PACKAGE_NEGOTIATE = 0x01;
  public static final int SECURITY_PACKAGE_NTLM =      0x02;
  public static final int SECURITY_PACKAGE_KERBEROS =  0x03;

  /**
   * Each request flag is a distinct bit, and flags are combined with bitwise OR to form the
   * context argument of getSecurityToken2.
   */
  public static final int ISC_REQ_CONFIDENTIALITY =    0x00000010;
  public static final int ISC_REQ_REPLAY_DETECT =      0x00000004;
  public static final int ISC_REQ_SEQUENCE_DETECT =    0x00000008;
  public static final int ISC_REQ_CONNECTION =         0x00000800;
  public static final int ISC_REQ_MUTUAL_AUTH =        0x00000002;
  public static final int ISC_REQ_DELEGATE =           0x00000001;

  public UtilType2SecurityContext(String target) throws UtilException {
    super(target);
  }

  // Returns the next security token using the default context flags.
  public abstract byte[] getSecurityToken(byte[] inBytes) throws UtilException;
  public abstract byte[] getSecurityToken2(
    byte[] inSecurityToken, int context) throws UtilException;

  // Releases the native resources held by this context.
  public abstract void cleanup() throws UtilException;

}
