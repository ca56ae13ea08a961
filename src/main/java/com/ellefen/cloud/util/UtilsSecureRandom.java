/*
 * Hands out random salts, byte arrays and URL-safe tokens from one SecureRandom that is rebuilt on
 * the first call and then every 256 calls. Each generator method locks on the provider name,
 * renews the generator when the call counter's low eight bits are zero, draws its value and then
 * bumps the counter. Renewal and drawing therefore never interleave across threads that share an
 * instance. The constructor fixes the provider, and renewSecureRandom asks that provider for a
 * generator, falling back to a plain SecureRandom. With a CONFIG-level logger, construction also
 * reports the provider, the BouncyCastle approved-only mode and every installed provider.
 */
package com.ellefen.cloud.util;

import java.lang.reflect.Method;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilsSecureRandom 
{
    public static final String DEFAULT_SECURITY_PROVIDER = "SUN";
    public static final String BCFIPS_SECURITY_PROVIDER = "BCFIPS";
    private String securityProvider = UtilsSecureRandom.DEFAULT_SECURITY_PROVIDER;
    
    public String getSecurityProvider(){
    	return securityProvider;
    }
    
    private String randomAlgorithm = "DEFAULT";
    
    public String getRandomAlgorithm(){
    	return randomAlgorithm;
    }
    
    private SecureRandom secureRandom = null;
    /**
     * Mask on the call counter: a renewal happens when numRandoms & 0xFF is 0, so at counts 0,
     * 256, 512 and so on, and the same multiples of 256 still match after the int wraps.
     */
    private static final int MAX_RANDOMS_TEST_BITS = 0xFF;//255 decimal
    /**
     * Starts at 0, so the first call always builds secureRandom, which stays null until then.
     */
    public int numRandoms = 0;
    

    private Logger logger;

    /**
     * constructor for UtilsSecureRandom
     */
    public UtilsSecureRandom(String sp, Logger log)
    {
        if(null != sp){
        	// Upper-cased so that the SUN comparison and the provider lookup see one spelling; a
        	// null argument keeps SUN.
        	this.securityProvider = sp.toUpperCase();
        }
        
        if(null != log){
        	this.logger = log;
        	if(logger.isLoggable(Level.CONFIG)){
        		
            	// Only reached with a non-null logger, which this method writes to.
            	checkForBouncyApprovedOnlyMode();
	        	String msg = "URandom provider is " + securityProvider;
	        	System.out.println(msg);
	        	logger.config(msg);
	        	
	        	Provider[] providers = Security.getProviders();
	       	 	for (Provider provider : providers) {
	       	        String providerInfoMsg = "Security Provide=" + provider.getName() + ", info=" + provider.getInfo();
	       	        System.out.println(providerInfoMsg);
	       	        logger.config(providerInfoMsg);
	       	    }
        	}
        }
    }
    
    /**
     * generateSalt - generate a random long as a decimal string
     */
    public String generateSalt()
    {
    	StringBuilder sb = null;
    	synchronized (securityProvider) {	
			if(0 == (numRandoms & MAX_RANDOMS_TEST_BITS)) {
				renewSecureRandom();
			}
			numRandoms++;

			// nextLong covers the whole signed range, so the salt may start with a minus sign, as
			// in "-42".
			long randomNumber = secureRandom.nextLong();
			sb = new StringBuilder(String.valueOf(randomNumber));
		}
	    return sb.toString();
    }
    
    /**
     * Fills the given array with cryptographically strong random bytes.
     *
     * @param rgb the array to be filled with random bytes
     */
    public void getRandomBytes(byte[] rgb)
    {
    	synchronized (securityProvider) {
			if (0 == (numRandoms & MAX_RANDOMS_TEST_BITS)) {
				renewSecureRandom();
			}
			secureRandom.nextBytes(rgb);
			numRandoms++;
		}
    }

    /**
     * A random token: the given number of random bytes in URL-safe Base64 without padding.
     */
    public String getRandomToken(int size)
    {
    	// Size 0 gives an empty token. 16 bytes give 22 characters, since Base64 makes 4
    	// characters per 3 bytes and the padding is dropped.
    	byte[] bytes = new byte[size];
    	getRandomBytes(bytes);
    	return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    
    private void renewSecureRandom(){
    	// Any provider other than SUN, in any letter case, is asked for the configured algorithm;
    	// SUN goes straight to the default constructor.
    	if(!UtilsSecureRandom.DEFAULT_SECURITY_PROVIDER.equalsIgnoreCase(securityProvider)){
    		try {
    			secureRandom = SecureRandom.getInstance(randomAlgorithm, securityProvider);
    			return;
    		} catch (Exception exp) {
    			// On any failure the error is logged at SEVERE, or printed to standard error when
    			// no such logger exists, and control falls through to the default generator.
    			if(null != logger && logger.isLoggable(Level.SEVERE)){
    				logger.logp(Level.SEVERE, logger.getName(), "UtilsSecureRandom.renewSecureRandom", "Invalid ssecurity provider " + securityProvider + " or algorithm " 
    						+ randomAlgorithm + ", using default", exp);	
    			}else{
    				System.err.println("UtilsSecureRandom.renewSecureRandom invalid security provider " + securityProvider + " or algorithm " + randomAlgorithm + ", using default. " + exp.getLocalizedMessage());
    			}
    		}
    	}
    	// fall back to the default SecureRandom
		secureRandom = new SecureRandom();
	}
    
    private void checkForBouncyApprovedOnlyMode() {
    	boolean isOnly = false;
		  try {
		    // Looked up by reflection so the class need not be on the classpath; any failure,
		    // including a missing class or method, reports false.
		    Class aClass = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
		    Method method = aClass.getDeclaredMethod("isInApprovedOnlyMode");
		    isOnly = (Boolean)method.invoke(null);
		  } catch (Exception e) {
			  isOnly = false;
		  }
		  String msg = "Check for BouncyCastle Approved Only Mode [result=" + isOnly + "]";
		  System.out.println(msg);
		  logger.config(msg);
	}    
    
} // public class UtilsSecureRandom
