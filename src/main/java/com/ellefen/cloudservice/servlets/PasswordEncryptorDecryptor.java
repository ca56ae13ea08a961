/*
 * Encrypts and decrypts strings with a cipher that initialize builds from a UserAuthenticator
 * chosen by the "type" property. Each operation is keyed with a key derived from the caller's
 * password. initialize must run first, because it fills cipher, cipherSpec and salt, which
 * encryptBytes and decrypt then share. Unless omitSalt is set, encryption feeds 8 random bytes
 * into the cipher ahead of the clear data, and decryption drops the first 8 decrypted bytes, so
 * both sides must use the same setting. Ciphertext is returned as Base64 text, which can
 * optionally use the URL-safe alphabet.
 */
package com.ellefen.cloudservice.servlets;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import com.ellefen.cloudservice.plugins.util.PluginHelper;
import org.apache.commons.codec.binary.Base64;

/**
 * Encryptor and decryptor that uses password-based secret key.
 *
 */
public class PasswordEncryptorDecryptor implements EncryptorDecryptor {

    static String footprint = "$Revision$";

    /**
     * Charset name passed as the argument of error 222208215 when encoding or encryption fails.
     */
    private static final String UTF8_NAME = "UTF-8";

    Cipher cipher;
    UserAuthenticator cipherSpec;
    /**
     * When true, no salt prefix is written on encryption or stripped on decryption.
     */
    boolean omitSalt;

    /**
     * Reusable 8-byte buffer, allocated only when salting is on and refilled with fresh random
     * bytes on every encryption.
     */
    byte[] salt;

    ErrorManager errorManager;

    @Override
    public void initialize(
        Properties properties,
        EncryptorDecryptor parent,
        ErrorManager errorManager) throws ServiceException {

        this.errorManager = errorManager;

        String encryptorType = properties.getProperty("type");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text
        // leaves salting on.
        String omitSaltValue = properties.getProperty("omitSalt");
        boolean omitSaltFlag = false;
        if ( omitSaltValue != null ) {
            try {
                omitSaltFlag = Boolean.parseBoolean(omitSaltValue);
            }
            catch( Exception e ) {
                try {
                    omitSaltFlag = Integer.parseInt(omitSaltValue) != 0;
                }
                catch(Exception ex) {
                }
            }
        }
        omitSalt = omitSaltFlag;
        if ( !omitSaltFlag ) {
            salt = new byte[8];
        }

        // Local mode?
        ThreadLocalContext context = Environment.getThreadLocalContext();
        // Outside local mode a cipher is built here; in local mode none is built and only an
        // absent type is accepted.
        if ( context.environment == null || !context.environment.localMode ) {
            // This is not local mode.
            if ( "AES256".equals(encryptorType) ) {
                this.cipherSpec = new AesUserAuthenticator(properties, errorManager);
            }
            else if ( "file".equals(encryptorType) ) {
                // The "file" type derives key properties from the keystore directory, or from the
                // current directory when there is no environment.
                String dir = ".";
                if ( context.environment != null ) {
                    dir = context.environment.getKeystoreDir();
                }
                properties = Environment.buildKeyProperties(properties, dir);
                this.cipherSpec = new AesUserAuthenticator(properties, errorManager);
            }
            else {
                // A missing or unrecognised type is rejected with warning 222208212, naming the
                // type.
                throw errorManager.createWarning(222208212, encryptorType);
            }

            this.cipher = this.cipherSpec.createCipher();
        }
        else if ( null != encryptorType ){
            throw errorManager.createWarning(222208212, encryptorType);
        }
    }

    @Override
    public String encrypt(
        String clear,
        String userPassword) throws ServiceException {
        try {
            byte[] temp = clear.getBytes(Environment.UTF8);
            // Same as encryptWithMode with urlMode false, giving standard Base64.
            return encryptBytes(temp, userPassword, false);
        }
        catch(Exception ex) {
            throw errorManager.createError(222208215, UTF8_NAME, ex);
        }
    }

    @Override
    public String encryptWithMode(
        String clear,
        String userPassword,
        boolean urlMode) throws ServiceException {
        try {
            byte[] temp = clear.getBytes(Environment.UTF8);
            return encryptBytes(temp, userPassword, urlMode);
        }
        catch(Exception ex) {
            throw errorManager.createError(222208215, UTF8_NAME, ex);
        }
    }

    @Override
    public String encryptBytes(
        byte[] clear,
        String userPassword,
        boolean urlMode) throws ServiceException {
        
        try {
            // The shared cipher is re-initialised on every call with the password's key, so one
            // cipher object serves both encryption and decryption.
            cipher.init(Cipher.ENCRYPT_MODE, cipherSpec.getKey(userPassword), cipherSpec.getParameterSpec());
            if ( !omitSalt ) {
                // The salt goes through the cipher before the clear bytes, so a 5-byte clear value
                // decrypts to 13 bytes: 8 of salt, then the 5 original bytes.
                Environment.secureRandom.getRandomBytes(salt);
                cipher.update(salt);
            }
            byte[] ciphertext = cipher.doFinal(clear);
            // The false argument turns off line chunking, and urlMode selects the URL-safe
            // alphabet.
            byte[] temp = Base64.encodeBase64(ciphertext, false, urlMode);
            return new String(temp, Environment.UTF8);            
        }
        catch(GeneralSecurityException ex) {
            // Cryptographic failures become warning 222208213, and other failures become error
            // 222208215.
            throw errorManager.createWarning(222208213, ex);
        }
        catch(Exception ex) {
            throw errorManager.createError(222208215, UTF8_NAME, ex);
        }
    }

    @Override
    public String decrypt(String ciphertext64, String userPassword) throws ServiceException {
        try {
            byte[] ciphertext = Base64.decodeBase64(ciphertext64);
            cipher.init(Cipher.DECRYPT_MODE, cipherSpec.getKey(userPassword), cipherSpec.getParameterSpec());
            byte[] decrypted = cipher.doFinal(ciphertext);
            // The setting must match the one used to encrypt, or either 8 bytes of salt stay in
            // the text or 8 real bytes are lost.
            if ( omitSalt ) {
                return new String(decrypted, Environment.UTF8);                
            }
            else {
              // Toss the first 8 bytes (they are random salt to be discarded).
              return new String(decrypted, 8, decrypted.length - 8, Environment.UTF8);
            }
        }
        catch (Exception ex) {
            // Every failure, whether bad Base64, a wrong password or a padding error, is reported
            // as warning 222208214.
            throw errorManager.createWarning(222208214, ex);
        }
    }

    @Override
    public SecretKey getSecretKey() throws ServiceException {
        return cipherSpec.getSecretKey();
    }

    @Override
    public PluginHelper getPluginHelper() {
        // This encryptor supplies no plugin helper.
        return null;
    }

    @Override
    public String getKeyString() throws ServiceException {
        return cipherSpec.getKeyString();
    }

    @Override
    public UserAuthenticator getUserAuthenticator() {
        return this.cipherSpec;
    }

}
