/*
 * Extends the common header with one extra count, a compact integer appended after the base fields
 * on write and read from the same position.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Header section fields with an additional count.
 */
public class RowCountHeader extends HeaderFields
{
	private int paramCount;


	@Override
	public void writeHeader(MessageOutput output)
			throws IOException
	{
		// Base fields come first so that readHeader, which also calls super first, finds
		// paramCount at the end.
		super.writeHeader(output);
		output.writeCompactInt(paramCount);
	}

	@Override
	public void readHeader(MessageInput input)
			throws IOException
	{
		super.readHeader(input);
		paramCount = input.readCompactInt();
	}
	

	public int getParamCount()
	{
		return paramCount;
	}
	
	
	public void setParamCount(int paramCount)
	{
		this.paramCount = paramCount;
	}

}
