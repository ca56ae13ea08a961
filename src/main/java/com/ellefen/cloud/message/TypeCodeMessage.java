/*
 * Message with code 11 that carries a single type code, written as the message code followed by a
 * compact integer.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message carrying a single type code
 */
public class TypeCodeMessage extends MessageElement
{
	private int typeCode;


	public TypeCodeMessage()
	{
		super(11);

	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		output.writeIntValue(code);
		output.writeCompactInt(typeCode);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#readFrom(com.ellefen.cloud.message.MessageInput)
	 */
	public void readFrom(MessageInput input)
			throws IOException
	{
		// Reads only the type code, so the message code that writeTo writes first must already be
		// consumed.
		typeCode = input.readCompactInt();
	}


	public int getTypeCode()
	{
		return typeCode;
	}


	public void setTypeCode(int typeCode)
	{
		this.typeCode = typeCode;
	}

}
