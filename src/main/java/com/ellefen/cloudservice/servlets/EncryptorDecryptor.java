/*
 * Defines a pluggable string encryption component. initialize receives the configuration
 * properties, a previous instance and an error manager. The component also exposes its secret key
 * and hands out a PluginHelper and UserAuthenticator.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Properties;

import javax.crypto.SecretKey;

import com.ellefen.cloudservice.plugins.util.PluginHelper;

public interface EncryptorDecryptor {

	void initialize(Properties props, EncryptorDecryptor old, ErrorManager em) throws ServiceException;
	
	String encrypt(String secret, String value) throws ServiceException;
	String encryptWithMode(String secret, String value, boolean useHexEncoding) throws ServiceException;
	String encryptBytes(byte[] key, String secret, boolean useHexEncoding) throws ServiceException;
	String decrypt(String secret, String value) throws ServiceException;
	
	SecretKey getSecretKey() throws ServiceException;
	String getKeyString() throws ServiceException;

	PluginHelper getPluginHelper();

	UserAuthenticator getUserAuthenticator();
}
