/*
 * Holds the common header fields of a message section and serializes them in a fixed order: three
 * compact integers, the warning level, a status string and a completion flag. Subclasses extend
 * the header by calling the base writeHeader or readHeader first and then appending their own
 * fields.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Common header section fields
 */
public class HeaderFields
{
	private int rowCount;
	private int fetchSize;
	private int maxRows;
	/**
	 * Read back with readUnsignedByte, so after a read only 0 to 255 is kept.
	 */
	private int warningLevel;
	private String statusText;
	private boolean complete;


	protected void writeHeader(MessageOutput output)
			throws IOException
	{
		output.writeCompactInt(rowCount);
		output.writeCompactInt(fetchSize);
		output.writeCompactInt(maxRows);
		output.writeIntValue(warningLevel);
		output.writeString(statusText);
		output.writeBoolean(complete);
	}

	/**
	 * Reads fields in exactly the order writeHeader writes them, so any change to one method must
	 * be mirrored in the other.
	 */
	protected void readHeader(MessageInput input)
			throws IOException
	{
		rowCount = input.readCompactInt();
		fetchSize = input.readCompactInt();
		maxRows = input.readCompactInt();
		warningLevel = input.readUnsignedByte();
		statusText = input.readString();
		complete = input.readBoolean();
	}
	
	
	public int getRowCount()
	{
		return rowCount;
	}
	
	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}
	
	
	public int getFetchSize()
	{
		return fetchSize;
	}
	
	public void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}
	
	
	public int getMaxRows()
	{
		return maxRows;
	}
	
	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}
	
	
	public int getWarningLevel()
	{
		return warningLevel;
	}
	
	public void setWarningLevel(int warningLevel)
	{
		this.warningLevel = warningLevel;
	}
	
	
	public String getStatusText()
	{
		return statusText;
	}
	
	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}
	
	
	public boolean isComplete()
	{
		return complete;
	}
	
	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

}
