/*
 * Parameters are added one type code at a time and written in insertion order after their count,
 * each through TypeCodeMessage.writeTo.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PARAMETER_DESCRIPTIONS element: the code, the number of parameters, then each parameter's
 * type as a TypeCodeMessage. A login that asks for parameter definitions gets none; a prepared
 * execute gets those of its statement.
 */
public class ParameterDefinitionMessage
{
	private final List<TypeCodeMessage> parameters = new ArrayList<TypeCodeMessage>();

	public ParameterDefinitionMessage(int version)
	{
	}

	/**
	 * Adds a parameter of this java.sql.Types code.
	 */
	public void addParameter(int typeCode)
	{
		TypeCodeMessage type = new TypeCodeMessage();
		type.setTypeCode(typeCode);
		parameters.add(type);
	}

	public void write(MessageOutput output) throws IOException
	{
		output.writeIntValue(MessageElement.PARAMETER_DESCRIPTIONS);
		// With no parameters added, the element is just the code followed by a count of 0.
		output.writeCompactInt(parameters.size());
		for (TypeCodeMessage type : parameters)
		{
			type.writeTo(output);
		}
	}
}
