package com.ellefen.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * UtilNTLMSecurityContext is the class that provides NTLM functionality to the driver.
 * The functionality will be accessed through a call to getSecurityToken. The method takes the
 * server challenge as a byte array and returns the client response as a byte array.
 */
public class UtilNTLMSecurityContext extends UtilSecurityContext {
    
    private static String footprint = "$Revision$";
    String logNTLM = null;
    
    char[] username;
    char[] password;
    String domain;
    private boolean useOnlyNTLMv2 = false;

    /**
     * Constructor for UtilNTLMSecurityContext.
     * 
     * @param username The username of the user that is trying to login NTLM.
     * @param password The password of the user the trying to login NTLM.
     * @param domain The domain of the server where the user name, password and protected resource are located.
     * @param ntlmV2 Whether only NTLMv2 should be used.
     * @throws UtilException
     */
    public UtilNTLMSecurityContext(char[] username, char[] password, String domain, boolean ntlmV2) throws UtilException {
        super(null);

        this.username = username;
        this.password = password;
        this.domain = domain;
        this.useOnlyNTLMv2 = ntlmV2;

        // retrieve value of system property "diagnose_ntlm"
        try {
            // The system property diagnose_ntlm names the directory for token logs. It is read
            // under doPrivileged so callers lacking permission do not block it. A
            // PrivilegedActionException is ignored and leaves logging off.
            logNTLM = (String)AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                      @Override
                      public Object run() {
                        return System.getProperty("diagnose_ntlm"); 
                      }
                }
            );
        } catch (PrivilegedActionException e) {
        }
    }

    
    @Override
    public byte[] getSecurityToken(byte[] challengeToken) throws UtilException {

        byte[] outBytes = null;
        UtilNTLMMessage outMessage = null;

        try {

            // A null token marks the first leg, so a negotiate message is sent. Otherwise the
            // token is the server challenge, and an authenticate message answers it.
            if (challengeToken == null) {
                outMessage = new UtilNTLMNegotiateMessage(domain);
            }
            else {
                // If the token is not null - then construct a NTLM Challenge message and set
                // the bytes.
                UtilNTLMChallengeMessage tempMessage = new UtilNTLMChallengeMessage();
                tempMessage.parseBytes(challengeToken);
                outMessage = new UtilNTLMAuthenticateMessage(username, password, domain, tempMessage, this.useOnlyNTLMv2);
                ((UtilNTLMAuthenticateMessage)outMessage).computeNTLMResponse();
            }

            outBytes = outMessage.getBytes();
            
            // Each call with logging on writes up to two new files: one for the incoming token and
            // one for the reply.
            if(logNTLM != null) {
            	//challengeToken may be null, but writeNTLMLog accounts for this.
            	UtilNTLMMessage.writeNTLMLog(challengeToken, logNTLM);
            	UtilNTLMMessage.writeNTLMLog(outBytes, logNTLM);
            }

        }
        catch (Exception e) {
            // Every failure, including a UtilException with its own code, is rethrown as 1057,
            // keeping only the message.
            throw new UtilException(1057, e.getMessage());
        }

        return outBytes;
    
    }
    
    /**
     * Cleans up any resources being held by the UtilNTLMSecurityContext.
     * 
     */
    @Override
    public void cleanup() throws UtilException {

    }

}
