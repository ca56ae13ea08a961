package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * The PARAMETER_DESCRIPTIONS element a login sends when the client asks for parameter
 * definitions: the code and the number of definitions, none for a login.
 */
public class ParameterDefinitionMessage
{
	public ParameterDefinitionMessage(int version)
	{
	}

	public void write(MessageOutput output) throws IOException
	{
		output.writeIntValue(MessageElement.PARAMETER_DESCRIPTIONS);
		output.writeCompactInt(0);
	}
}
