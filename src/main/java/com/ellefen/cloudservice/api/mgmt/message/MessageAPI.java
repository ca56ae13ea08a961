package com.ellefen.cloudservice.api.mgmt.message;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the messages. Environment builds it lazily; its routes come with a later issue.
 */
public class MessageAPI
{
	public MessageAPI (Environment pEnvironment)
	{
	}
}
