/*
 * Carries a username, a password and an integer flag set, where the password may be held encrypted
 * and is decrypted only when read. A single Decryptor, installed class-wide through setDecryptor,
 * does the decryption for every instance.
 */
package com.ellefen.opaccessor.shared;

public class Credentials {
	private String username;
	private String password;
	private boolean encrypted;
	private int flags;
	
	/**
	 * Shared by all instances. It must be set before getPassword is called on any encrypted,
	 * non-empty password, or that call dereferences null.
	 */
	private static Decryptor decryptor;
	public static void setDecryptor(Decryptor decryptor) { Credentials.decryptor = decryptor; }
	
	/**
	 * This constructor always marks the password as encrypted.
	 */
	public Credentials(String username, String encrypted_password, int flags) {
		this.username = username;
		this.password = encrypted_password;
		this.flags = flags;
		this.encrypted = true;
	}
	
	/**
	 * Flags stay 0 here.
	 */
	public Credentials( String username, String password, boolean encrypted ) {
		this.username = username;
		this.password = password;
		this.encrypted = encrypted;
	}

	public String getUsername() { return username; }
	
	public void setUsername( String username ) { this.username = username; }


	public String getPassword() { 
		// A null or empty password is returned as it is, without touching the decryptor.
		return ( null != password && !password.isEmpty() && encrypted )
					? decryptor.decrypt(password)
					: password; 
	}

	public void setEncryptedPassword(String password, boolean encrypted) {
		this.password = password;
		this.encrypted = encrypted;
		
	}
	
	public String getRawPassword() {
		return password;
	}

	/**
	 * Leaves the encrypted flag unchanged, so the new value must be in the form that flag already
	 * says.
	 */
	public void setRawPassword(String password) {
		this.password = password;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public static interface Decryptor {
		String decrypt(String encyrptedPassword);
	}
}
