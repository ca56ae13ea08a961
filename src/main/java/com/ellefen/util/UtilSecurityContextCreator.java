/*
 * Picks and builds the security context object for each authentication style. Type 2 contexts come
 * in a reflective variant, when a native-interface class can be loaded, or a plain-Java variant
 * otherwise. Type 4 contexts are gated on the JVM version, and one of them takes a GSS-API client
 * credential. NTLM contexts are built directly. The Type 2 factories share one cached class
 * reference, loaded under syncObject; the two-argument and arbitrary-user Type 2 factories fill in
 * defaults and delegate to the six-argument one.
 */
package com.ellefen.util;

import com.ellefen.classloader.SingletonUtilClassloader;

import org.ietf.jgss.GSSCredential;

public class UtilSecurityContextCreator
{
  private static String footprint = "$Revision$";

  /**
   * Versions are compared as doubles against UtilJDKVersionChecker.getJVMVersion(); a JVM
   * reporting 1.7, for example, passes the first check but fails the second.
   */
  final static double FIRST_JVM_TO_SUPPORT_INTEGRATED_SECURITY = 1.4;
  final static double FIRST_JVM_TO_SUPPORT_S4U2 = 1.8;

  /**
   * Lock object guarding the lazy load of referenceToDLLInterfaceClass, so concurrent first
   * callers do not both run the loader.
   */
  static Object syncObject = new Object();

  /**
   * Cached result of loadDLLInterfaceClass; while it stays null, every Type 2 call retries the
   * load and then falls back to the reference implementation.
   */
  static Class referenceToDLLInterfaceClass;

  public static UtilType2SecurityContext createType2SecurityContext(String serverSPN, int tokenSize, String domain) throws UtilException
  {
    synchronized (syncObject){
      if (referenceToDLLInterfaceClass == null)
        referenceToDLLInterfaceClass = SingletonUtilClassloader.getInstance().loadDLLInterfaceClass();
    }

    // A null class means the loader found nothing, so the context is built without reflection;
    // otherwise the loaded class is handed to the reflective variant.
    if (referenceToDLLInterfaceClass == null)
      return new UtilType2SecurityContextUsingReference(serverSPN, tokenSize, domain);
    else
      return new UtilType2SecurityContextUsingReflection(referenceToDLLInterfaceClass, serverSPN, tokenSize, domain);
  }

  public static UtilType2SecurityContext createType2SecurityContext(String serverSPN,
                                                                    int tokenSize,
                                                                    String domain,
                                                                    String user,
                                                                    String password,
                                                                    String workstation
                                                                    )
                                                        throws UtilException
  {
    synchronized (syncObject){
      if (referenceToDLLInterfaceClass == null)
        referenceToDLLInterfaceClass = SingletonUtilClassloader.getInstance().loadDLLInterfaceClass();
      }
      
      if (referenceToDLLInterfaceClass == null)
        return new UtilType2SecurityContextUsingReference(serverSPN, tokenSize, domain, user, password, workstation);
      else
        return new UtilType2SecurityContextUsingReflection(referenceToDLLInterfaceClass, serverSPN, tokenSize, domain, user, password, workstation);
  }
  
  /**
   * Uses a token size of 1 and null user, password and workstation, so the six-argument path gets
   * no explicit credentials.
   */
  public static UtilType2SecurityContext createType2SecurityContext(String serverSPN, String domain) throws UtilException
  {
    return createType2SecurityContext(serverSPN, 1, domain, null, null, null);
  }
  
  public static UtilType4SecurityContext createType4SecurityContext(String serverSPN, String ticketCacheName) throws UtilException
  {
    // Type 4 contexts need a JVM of at least version 1.4; older JVMs get error 1036 before any
    // context is built.
    if (UtilJDKVersionChecker.getJVMVersion() < FIRST_JVM_TO_SUPPORT_INTEGRATED_SECURITY)
      throw new UtilException(1036);
    
    return new UtilType4SecurityContext(serverSPN, ticketCacheName);
  }
  
  public static UtilType4SecurityContext createNewType4SecurityContext(String serverSPN, String ticketCacheName) throws UtilException
  {
    if (UtilJDKVersionChecker.getJVMVersion() < FIRST_JVM_TO_SUPPORT_INTEGRATED_SECURITY)
      throw new UtilException(1036);
    
    // Differs from createType4SecurityContext only in passing Boolean true as a third constructor
    // argument.
    return new UtilType4SecurityContext(serverSPN, ticketCacheName, Boolean.valueOf(true));
  }
  
  public static UtilSecurityContext createImpersonatedType4SecurityContext(String serverSPN, String ticketCacheName, GSSCredential clientCreds) throws UtilException
  {
    // Impersonation with a client credential needs at least version 1.8, a stricter bound than the
    // other Type 4 factories.
    if (UtilJDKVersionChecker.getJVMVersion() < FIRST_JVM_TO_SUPPORT_S4U2)
      throw new UtilException(1075);
  
    return new UtilType4SecurityContext(serverSPN, ticketCacheName, clientCreds);
  }

  public static UtilNTLMSecurityContext createNTLMSecurityContext(char[] user,
                                                                  char[] password,
                                                                  String domain,
                                                                  boolean useUnicode
                                                                )
                                                        throws UtilException
  {
    return new UtilNTLMSecurityContext(user, password, domain, useUnicode);
  }

  public static UtilNTLMSecurityContext createNTLMSecurityContext(char[] user,
                                                                  char[] password,
                                                                  String domain
                                                                )
                                                        throws UtilException
  {
    // Same as the four-argument overload with useUnicode set to false.
    return new UtilNTLMSecurityContext(user, password, domain, false);
  }

  /*
   * Take in (!) unicoded user/password
   *
   */

  public static UtilSecurityContext createType2SecurityContextForArbitraryUser(String serverSPN, String domain, char[] user, char[] password, String workstation) throws UtilException
  {
    // The char arrays are copied into Strings here, and token size 1 matches the two-argument
    // overload.
    return createType2SecurityContext(serverSPN, 1, domain, new String(user), new String(password), workstation);
  }

}
