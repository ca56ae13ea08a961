/*
 * Drives a native security context through a directly typed UtilType2DLLInterface. The constructor
 * loads the library from the given directory, creates a native context whose handle is kept in
 * nativeDataPtr, and initializes it either with explicit credentials or with the target alone. The
 * token methods and cleanup each pass that handle back to the interface and rewrap any failure as
 * a UtilException carrying the original message.
 */
package com.ellefen.util;

public class UtilType2SecurityContextUsingReference extends UtilType2SecurityContext {
  private static String footprint="$Revision$";
  UtilType2DLLInterface dllInterface;

  public UtilType2SecurityContextUsingReference(String targetName, int context, String dllParentDirectory) 
                                                                           throws UtilException {
    this(targetName, context, dllParentDirectory, null, null, null);
  }

  protected long nativeDataPtr = 0;

  public UtilType2SecurityContextUsingReference(String targetName, int context,
                            String dllParentDirectory,
                            String newUserName, String newDomainName, String newPassword) 
                            throws UtilException {
    super(targetName);
    try {
      dllInterface = new UtilType2DLLInterface();
      dllInterface.init(dllParentDirectory);
    }
    catch (Error e) {
      // Any Error raised while constructing or initializing the interface is reported with the
      // library name followed by ".dll".
      throw new UtilException(1037, dllInterface.getLibraryName() + ".dll");
    }

    try {
      nativeDataPtr = dllInterface.nativeCreate();

      // Explicit credentials are used only when all three are non-null; otherwise the two-argument
      // initializer runs with just the target and context.
      if ((newUserName != null) && (newDomainName != null) && (newPassword != null))  {
        dllInterface.nativeInitialize3(nativeDataPtr, targetName, context,
                                            newUserName, newDomainName, newPassword);
      } 
      else {
        dllInterface.nativeInitialize2(nativeDataPtr, targetName, context);
      }
    } catch (Exception e1) {
      throw new UtilException(1035, e1.getMessage());
    } catch (Error e2) {
      throw new UtilException(1035, e2.toString());
    }
  }

  /**
   * Always requests the full fixed flag set below; callers who need other flags use
   * getSecurityToken2.
   */
  public byte[] getSecurityToken(byte [] inSecurityToken) throws UtilException {
    try {
      return dllInterface.nativeGetSecurityToken2(nativeDataPtr, inSecurityToken, ISC_REQ_CONNECTION |
                                                                                  ISC_REQ_CONFIDENTIALITY | 
                                                                                  ISC_REQ_REPLAY_DETECT |
                                                                                  ISC_REQ_SEQUENCE_DETECT|
                                                                                  ISC_REQ_MUTUAL_AUTH |
                                                                                  ISC_REQ_DELEGATE);
    }
    catch(Exception e) {
      String exMsgText;
      // Prefers the message of the wrapped cause when the exception wraps another Exception.
      if(e.getCause() instanceof Exception)
        exMsgText = e.getCause().getMessage();
      else
        exMsgText = e.getMessage();
      throw new UtilException(1070, exMsgText);
    }
  }

  public byte [] getSecurityToken2 (byte[] inSecurityToken, int context)
               throws UtilException { 
    try {
      return dllInterface.nativeGetSecurityToken2(nativeDataPtr, 
                                                                    inSecurityToken, 
                                                                    context);
    }
    catch(Exception e) {
      throw new UtilException(1035, e.getMessage());
    }
  }

  /**
   * Passes the same handle once more; nativeDataPtr is not reset afterwards.
   */
  public void cleanup() throws UtilException {
    try {
      dllInterface.nativeCleanup(nativeDataPtr);
    }
    catch(Exception e) {
      throw new UtilException(1000, e.getMessage());
    }
  }
}
