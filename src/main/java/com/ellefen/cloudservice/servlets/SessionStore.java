/*
 * Keeps RequestSession objects by token: put stores one, get looks one up, and remove takes one
 * out and returns it.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Where sessions are kept, by session token, chosen by environment.xml's Session/Persistence
 * type.
 */
public interface SessionStore
{
	RequestSession get(String token);

	void put(RequestSession session);

	RequestSession remove(String token);
}
