package com.ellefen.util;

public abstract class UtilSecurityContext
{
  private static String footprint = "$Revision$";

  protected String servicePrincipalName;

  public UtilSecurityContext(String servicePrincipalSvrName) throws UtilException
  {
    servicePrincipalName = servicePrincipalSvrName;
  }

  /**
   * Returns the security token produced for the given input token.
   *
   * @param inBuf the binary token data received from the server.
   */
  public abstract byte[] getSecurityToken(byte[] inBuf) throws UtilException;

  /**
   * Returns a zero-length token unless a subclass overrides it. inBufLen and inBuf are not read
   * here.
   */
  public byte[] getSecurityToken2(byte[] inBuf, int inBufLen)
    throws UtilException
  {
    // Default implementation returns an empty token
    return new byte[0];
  }

  public abstract void cleanup() throws UtilException;

  /**
   * Returns a zero-length buffer unless overridden. Neither buf nor payloadSize is read here.
   */
  public byte[] unwrap(byte buf[], int payloadSize) throws UtilException
  {
    // Default implementation returns an empty buffer
    return new byte[0];
  }
}
