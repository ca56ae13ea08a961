package com.ellefen.cloudservice.api.mgmt.message;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the messages. Environment builds it lazily; its routes come with a later issue.
 */
public class MessageAPI
{
	public MessageAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the message API comes with a later issue";

	public void getMessages (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getMessage (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void postMessage (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
