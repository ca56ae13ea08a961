/*
 * Wraps the JNI registry library in static helpers that open a registry key from a
 * backslash-separated path and then read or overwrite string (REG_SZ, REG_EXPAND_SZ) and DWORD
 * values under it. Keys are handed out as a plain Object, so a caller first calls openKey or
 * openKeyPath and then passes the result back to the getters and setters. Each of those rejects
 * null or a non-RegistryKey with a ConfigurationException. Each accessor looks up the named value,
 * checks its numeric type id before touching the data, and wraps RegistryException in
 * ConfigurationException. registryTypeName only turns a rejected type id into readable text for
 * the error message.
 */
package com.ellefen.ddcloud.opconfig;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.util.StringTokenizer;

/**
 * Holds only static members, so instances carry no state.
 */
public class WinRegistry {

	static String revision = "$Revision$";
 

                      /**
                       * Delegates with is64BitOS set to false, so every subkey on the path is
                       * opened with ACCESS_READ only.
                       */
                      public static Object openKey(String sourceKey) throws ConfigurationException {
                         return openKeyPath(sourceKey, false);
                      }
           
                      /**
                       * The is64BitOS flag only changes the access mask requested for subkeys; the
                       * top-level key is resolved the same way in both cases.
                       */
                      public static Object openKeyPath(String sourceKey, boolean is64BitOS) throws ConfigurationException {
        
                         RegistryKey rootKey = null;
             
                         // extract full path
                         StringTokenizer st = new StringTokenizer(sourceKey, "\\");
                         // attempt to walk down each child
                         int optionMask = RegistryKey.ACCESS_READ;
                         // Full access is requested only when the flag is set; otherwise each
                         // subkey is opened read-only.
                         if(is64BitOS) optionMask = RegistryKey.ACCESS_ALL;
             
                         // Walks one segment at a time. For example,
                         // HKEY_LOCAL_MACHINE\SOFTWARE\App first resolves HKEY_LOCAL_MACHINE as a
                         // top-level key, then opens SOFTWARE beneath it, then App beneath that,
                         // and returns the last key reached.
                         while (st.hasMoreTokens()) {
                            String item = st.nextToken();
                            if (rootKey == null) { // first
                               rootKey = Registry.getTopLevelKey(item);
                            } else {
                               rootKey = Registry.openSubkey(rootKey, item, optionMask);
                            }
                            // A null at any step aborts the whole walk, and the message carries
                            // the full original path rather than just the failing segment.
                            if (rootKey == null) {
                               throw new ConfigurationException("Error opening key " + sourceKey);
                            }
                         }
                         // An empty path, or one made only of backslashes, yields no tokens, so
                         // null is returned here without an exception.
                         return rootKey;
                      }
        
                      /**
                       * Get the string value defined under <i>sourceKey</i> with the name <i>value</i>.
                       * @param sourceKey the full key
                       * @param value the value name
                       * @return the string's value
                       */
                      public static String getStringValue(Object sourceKey, String value)
                         throws ConfigurationException {
                            
                        // The parameter is an Object so the key from openKeyPath can be passed
                        // straight through; anything that is not a RegistryKey, including null,
                        // fails before the registry is touched.
                        if (sourceKey == null || sourceKey instanceof RegistryKey == false) throw new ConfigurationException("Invalid Key");
                            
                         try {
                            RegistryKey keyObj = (RegistryKey)sourceKey;
                            RegistryValue valObj = keyObj.getValue(value);
                                
                            // A missing value name is reported as an error rather than returned as
                            // null or an empty string.
                            if (valObj == null) throw new ConfigurationException("Value with name " + value + " not found");
                    
                            int type = valObj.getType();
                             
                            // 1 = REG_SZ, 2 = REG_EXPAND_SZ
                            if ( (type != 1) &&
                                 (type != 2)) {
                                // The rejected type's name goes into the message; for example, a
                                // value of type 4 produces "...of type REG_DWORD".
                                throw new ConfigurationException("Invalid Value Type.  Can not call getStringValue on values of type " + registryTypeName(type));
                            }
                             
                            // The data is read again through the key by name, after the type check
                            // on the value object.
                            String data = keyObj.getStringValue(value);
                             
                            return data;
                  
                         } catch (RegistryException e) {
                            throw new ConfigurationException("Error getting String value " + value, e);
                         }
                      }
          
                      /**
                       * Get the DWORD value defined under <i>sourceKey</i> with the name <i>value</i>.
                       * @param sourceKey full key
                       * @param value the value name
                       * @return the value
                       */
                      public static int getDWordValue(Object sourceKey, String value)
                         throws ConfigurationException {
                            
                        if (sourceKey == null || sourceKey instanceof RegistryKey == false) throw new ConfigurationException("Invalid Key");
                            
                         try {
                            RegistryKey keyObj = (RegistryKey)sourceKey;
                            RegistryValue valObj = keyObj.getValue(value);
                            if (valObj == null) throw new ConfigurationException("Value with name " + value + " not found");
                    
                            int type = valObj.getType();
                             
                            // 4 = REG_DWORD
                            if (type != 4)
                                throw new ConfigurationException("Invalid Value Type.  Can not call getDWordValue on values of type " + registryTypeName(type));
                             
                            // The byte array is read as big-endian, with bdata[0] as the most
                            // significant byte. It must hold at least four bytes; a shorter array
                            // raises ArrayIndexOutOfBoundsException, which the RegistryException
                            // handler does not catch.
                            byte[] bdata = valObj.getByteData();
                              
                            // Each byte is masked after shifting because Java sign-extends bytes:
                            // (byte)0xFF becomes -1 and would spread ones through the sum. For
                            // example, bytes 00 00 01 02 give 256 + 2 = 258, and bytes FF FF FF FE
                            // give 0xFFFFFFFE, which is -2. The masks never overlap, so + acts
                            // like a bitwise or.
                            int data = (bdata[0] << 24 & 0xFF000000) +
                                   (bdata[1] << 16 & 0x00FF0000) +
                                   (bdata[2] <<  8 & 0x0000FF00) +
                                   (bdata[3] <<  0 & 0x000000FF);
                            return data;
                  
                         } catch (RegistryException e) {
                              throw new ConfigurationException("Error getting DWord value " + value, e);
                         }
                      }
          
                      public static void setStringValue(Object sourceKey, String value, String newValue)
                         throws ConfigurationException {
                            
                        if (sourceKey == null || sourceKey instanceof RegistryKey == false) throw new ConfigurationException("Invalid Key");
                            
                         try {
                            RegistryKey keyObj = (RegistryKey)sourceKey;
                            // The existing value is fetched so its type can be checked and its
                            // object reused; this setter cannot create a value name that does not
                            // already exist.
                            RegistryValue valObj = keyObj.getValue(value);
                                
                            if (valObj == null) throw new ConfigurationException("Value with name " + value + " not found");
                    
                            int type = valObj.getType();

                            // 1 = REG_SZ, 2 = REG_EXPAND_SZ
                              if ( (type != 1) &&
                                 (type != 2)) {
                                throw new ConfigurationException("Invalid Value Type.  Can not call getStringValue on values of type " + registryTypeName(type));
                            }
                  
                            // String.getBytes() encodes with the platform default charset and
                            // appends no terminating zero; these bytes replace the value's whole
                            // data.
                            valObj.setByteData(newValue.getBytes());
              
                            // Nothing reaches the registry until setValue writes the modified
                            // value object back through the key.
                            keyObj.setValue(valObj);
                  
                         } catch (RegistryException e) {
                              throw new ConfigurationException("Error setting String value " + value, e);
                         }
                      }
                      
                      /**
                       * Like getDWordValue, this requires an existing value of type 4 under the
                       * given name before anything is written.
                       */
                      public static void setDWordValue(Object sourceKey, String value, int newValue)
                         throws ConfigurationException {
                            
                        if (sourceKey == null || sourceKey instanceof RegistryKey == false) throw new ConfigurationException("Invalid Key");
                            
                         try {
                            RegistryKey keyObj = (RegistryKey)sourceKey;
                            RegistryValue valObj = keyObj.getValue(value);
                                
                            if (valObj == null) throw new ConfigurationException("Value with name " + value + " not found");
                    
                            int type = valObj.getType();
                                
                            // 4 = REG_DWORD
                            if (type != 4)
                                throw new ConfigurationException("Invalid Value Type.  Can not call getDWordValue on values of type " + registryTypeName(type));
                            
                            ((RegDWordValue)valObj).setData(newValue);
              
                            // The cast to RegDWordValue just above assumes the library returns
                            // that class for type 4 values; setValue then stores the new integer
                            // under the same name.
                            keyObj.setValue(valObj);
                  
                         } catch (RegistryException e) {
                              throw new ConfigurationException("Error setting String value " + value, e);
                         }
                      }
          
          

	
	 /**
	 * Try to determine a registry type name from its ID
	 * 
	 * @return a registry type name
	 */
	private static String registryTypeName(int type) {
		// Maps the registry type ids 0 through 10 to their names; any other id, negative or above
		// 10, falls through to Unknown.
		switch (type) {
			case 1:
				return "REG_SZ";
			case 3:
				return "REG_BINARY";
			case 4:
				return "REG_DWORD";
            case 5:
            	return "REG_DWORD_BIG_ENDIAN";
			case 2:
				return "REG_EXPAND_SZ";
			case 9:
				return "REG_FULL_RESOURCE_DESCRIPTOR";
			case 6:
				return "REG_LINK";
			case 7:
				return "REG_MULTI_SZ";
			case 0:
				return "REG_NONE";
			case 8:
				return "REG_RESOURCE_LIST";
        case 10:
           return "REG_RESOURCE_REQUIREMENTS_LIST";
		}
		return "Unknown";
	}
}
