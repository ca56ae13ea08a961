/*
 * Runs the same native context lifecycle as the directly typed variant, but reaches the interface
 * class only through reflection, with the caller supplying the Class object. The constructor
 * instantiates that class, reads its library name, calls init with the directory, calls
 * nativeCreate for the handle stored in nativeDataPtr, and then calls one of the two initializers.
 * Later calls look up methods by name and exact parameter types on the instance's class. Failures
 * are sorted into error codes: reflection problems give 1048 with the exception's class name, an
 * exception thrown inside a native call gives 1049 or 1070, and other failures give 1035 or 1000.
 */
package com.ellefen.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class UtilType2SecurityContextUsingReflection extends UtilType2SecurityContext {
  private static String footprint="$Revision$";
  static Class classRef = null;
  Object dllInterface = null;

  public UtilType2SecurityContextUsingReflection(Class classDefinition, String targetName, 
                                                int context, String dllParentDirectory) 
                                                                           throws UtilException {
    this(classDefinition, targetName, context, 
                                                      dllParentDirectory, 
                                                      null, null, null);
  }

  protected long nativeDataPtr=0;

  public UtilType2SecurityContextUsingReflection(Class classDefinition, String targetName,
                                            int context,
                                            String dllParentDirectory, 
                                            String newUserName, String newDomainName, String newPassword) 
                                            throws UtilException {
    super(targetName);
    // classRef is static and holds the class given to the most recent constructor; each
    // instance's methods call through the class of its own dllInterface.
    classRef = classDefinition;

    try {
        // Requires an accessible no-argument constructor; any failure is reported by the
        // exception's class name.
        dllInterface = classRef.newInstance();
    }
    catch (Exception e1) {
        throw new UtilException(1048, e1.getClass().getName());
    }

    String dllName=null;
    try {
      // A null parameter-type array and a null argument array both stand for a method with no
      // parameters.
      dllName = (String)(classRef.getMethod("getLibraryName", null).invoke(dllInterface, null));
    }
    catch (Exception e1) {
      throw new UtilException(1048, e1.getClass().getName());
    }

    // initialize the dll interface
    try {
      classRef.getMethod("init", new Class[] {String.class}).
            invoke(dllInterface, new Object[] {dllParentDirectory});
    }
    catch (Exception e1) {
      // Any failure of init, whether reflective or thrown by init itself, is reported as 1037 with
      // the library name.
      throw new UtilException(1037, dllName + ".dll");
    }
    
    try {
      // nativeCreate returns a primitive long, which invoke boxes into a Long that is unwrapped
      // here.
      nativeDataPtr = 
          ((Long)(classRef.getMethod("nativeCreate", null).invoke(dllInterface, null))).longValue();
    }
    catch (InvocationTargetException ite) {
      // An exception thrown inside nativeCreate arrives wrapped and is reported under the method
      // name instead of its own message.
      throw new UtilException(1049, "nativeCreate");
    }
    catch (Exception e1) {
      if (exceptionIsRelatedToReflection(e1)) {
        throw new UtilException(1048, e1.getClass().getName());
      }
      else {
        throw new UtilException(1035, e1.getMessage());
      }
    }

    // initialize the native context
    try {
      // Explicit credentials are used only when all three are non-null.
      if ((newUserName != null) && (newDomainName != null) && (newPassword != null))  {
        classRef.getMethod("nativeInitialize3", new Class[] {
            long.class, String.class, int.class, String.class, String.class, String.class}).
          invoke(dllInterface, new Object[] {new Long(nativeDataPtr), targetName, new Integer(context), 
                                                new String(newUserName), new String(newDomainName), 
                                                new String(newPassword) });
      } 
      else {
        // The parameter types must match exactly, long.class and int.class, while invoke unwraps
        // the boxed Long and Integer arguments.
        classRef.getMethod("nativeInitialize2", new Class[] {long.class, String.class, int.class}).
            invoke(dllInterface, new Object[] {new Long(nativeDataPtr), targetName, new Integer(context)} );
      }
    }
    catch (InvocationTargetException ite) {
      throw new UtilException(1049, "nativeInitialize2");
    }
    catch (Exception e1) {
      if (exceptionIsRelatedToReflection(e1)) {
        throw new UtilException(1048, e1.getClass().getName());
      }
      else {
        throw new UtilException(1035, e1.getMessage());
      }
    }
  }

  public byte[] getSecurityToken(byte [] inSecurityToken) throws UtilException {
    try {
      // The same fixed flag set that the directly typed variant uses.
      int context = ISC_REQ_CONNECTION | ISC_REQ_CONFIDENTIALITY | ISC_REQ_REPLAY_DETECT
                    | ISC_REQ_SEQUENCE_DETECT | ISC_REQ_MUTUAL_AUTH | ISC_REQ_DELEGATE;
      return (byte[])dllInterface.getClass().getMethod("nativeGetSecurityToken2", 
                                  new Class[] {long.class, byte[].class, int.class}).
                        invoke(dllInterface, 
                                             new Object[] {new Long(nativeDataPtr), 
                                             inSecurityToken, new Integer(context)});

    }
    catch(InvocationTargetException e) {
        // Prefers the message of the exception thrown by the native method itself when it is an
        // Exception.
        String exMsgText;
        if(e.getCause() instanceof Exception)
          exMsgText = e.getCause().getMessage();
        else
          exMsgText = e.getMessage();
        throw new UtilException(1070, exMsgText);
    }
    catch(Exception e1) {
      if (exceptionIsRelatedToReflection(e1)) {
        throw new UtilException(1048, e1.getClass().getName());
      }
      else {
        throw new UtilException(1035, e1.getMessage());
      }
    }
  }


  /**
   * An InvocationTargetException is not in the reflection list, so here it becomes 1035 with the
   * wrapper's own message rather than the cause's.
   */
  public byte [] getSecurityToken2 (byte[] inSecurityToken, int context)
               throws UtilException { 
    try {
      return (byte[])(dllInterface.getClass().getMethod("nativeGetSecurityToken2", 
                                  new Class[] {long.class, byte[].class, int.class}).
                invoke(dllInterface, 
                                             new Object[] {new Long(nativeDataPtr), 
                                             inSecurityToken, new Integer(context)}));

    }
    catch(Exception e) {
      if (exceptionIsRelatedToReflection(e)) {
        throw new UtilException(1048, e.getClass().getName());
      }
      else {
        throw new UtilException(1035, e.getMessage());
      }
    }
  }

  /**
   * Releases the native context through its handle; an exception thrown inside nativeCleanup is
   * reported under the method name.
   */
  public void cleanup() throws UtilException {
    try {
      dllInterface.getClass().getMethod("nativeCleanup", new Class[] {long.class}).
            invoke(dllInterface, new Object[] {new Long(nativeDataPtr)});
    }
    catch (InvocationTargetException ite) {
      throw new UtilException(1049, "nativeCleanup");
    }
    catch (Exception e) {
      if (exceptionIsRelatedToReflection(e)) {
        throw new UtilException(1048, e.getClass().getName());
      }
      else {
        throw new UtilException(1000, e.getMessage());
      }
    }

  }

  /**
   * True only for the five checked exceptions that class loading and reflective lookup or access
   * can raise; any other type, including InvocationTargetException, gives false.
   */
  static boolean exceptionIsRelatedToReflection(Exception e) {
    return ((e instanceof ClassNotFoundException)  ||
            (e instanceof IllegalAccessException)  ||
            (e instanceof InstantiationException)   ||
            (e instanceof MalformedURLException)    ||
            (e instanceof NoSuchMethodException));
  }

}
