package com.ellefen.cloud.message;

/**
 * A user name and password that a sign-in brings outside the wire protocol (the OAuth server's
 * login form and password grant).
 */
public class AuthCredentials
{
	private String username;
	private String password;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
