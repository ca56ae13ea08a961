package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Attribute that rejects any attempt to read it.
 */
public class InvalidAttributeMessage extends Attribute
{
	public InvalidAttributeMessage(int id)
	{
		super(2, id);
	}

	/**
	 * @see com.ellefen.cloud.message.Attribute#readFrom(com.ellefen.cloud.message.MessageInput)
	 */
	public void readFrom(MessageInput input)
			throws IOException
	{
		// Always throws, so reading stops at any stream that carries this attribute.
		throw new IOException("Invalid attribute: " + id); //$NON-NLS-1$
	}

}
