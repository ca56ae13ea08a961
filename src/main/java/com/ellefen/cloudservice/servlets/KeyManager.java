package com.ellefen.cloudservice.servlets;

/**
 * The token key generator that Environment builds at start. Nothing in this build draws keys
 * from it yet.
 */
public class KeyManager
{
	public KeyManager(ErrorManager errorManager) throws ServiceException
	{
	}
}
