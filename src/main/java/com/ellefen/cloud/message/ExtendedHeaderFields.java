/*
 * Carries a header that appends result and table description fields after the common HeaderFields
 * values. writeHeader emits the base fields first and then these in a fixed order. readHeader
 * consumes them in that same order, so the two methods must change together. The getters and
 * setters only hold values between those calls.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Header section fields extended with result and table description
 */
public class ExtendedHeaderFields extends HeaderFields
{
	/**
	 * Read back with readCompactInt, which decodes values from -3 to 236 out of a single byte.
	 */
	private int extraCount;
	private boolean readOnly;
	private boolean scrollable;
	private boolean updatable;
	private boolean cached;
	/**
	 * Read back with readUnsignedByte, so after a read it always lies in 0 to 255.
	 */
	private int bufferSize;
	
	private String catalogName;
	private String schemaName;
	private String tableName;
	private String columnName;
	private String remarks;


	@Override
	protected void writeHeader(MessageOutput output)
			throws IOException
	{
		// The base fields must come first, because readHeader calls super.readHeader before
		// reading any of its own fields.
		super.writeHeader(output);
		
		output.writeCompactInt(extraCount);
		output.writeBoolean(readOnly);
		output.writeBoolean(scrollable);
		output.writeBoolean(updatable);
		output.writeBoolean(cached);
		output.writeIntValue(bufferSize);
		// The five strings go last, in catalog, schema, table, column and remarks order.
		// readHeader reads them in the same order, and since all are strings, swapping two would
		// assign values to the wrong fields without any error.
		output.writeString(catalogName);
		output.writeString(schemaName);
		output.writeString(tableName);
		output.writeString(columnName);
		output.writeString(remarks);
	}

	@Override
	public void readHeader(MessageInput input)
			throws IOException
	{
		// Must run first so the stream is past the common fields before the extended ones are
		// read.
		super.readHeader(input);
		
		extraCount = input.readCompactInt();
		readOnly = input.readBoolean();
		scrollable = input.readBoolean();
		updatable = input.readBoolean();
		cached = input.readBoolean();
		bufferSize = input.readUnsignedByte();
		catalogName = input.readString();
		schemaName = input.readString();
		tableName = input.readString();
		columnName = input.readString();
		remarks = input.readString();
	}
	

	public int getExtraCount()
	{
		return extraCount;
	}

	public void setExtraCount(int extraCount)
	{
		this.extraCount = extraCount;
	}


	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}


	public boolean isScrollable()
	{
		return scrollable;
	}

	public void setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
	}


	public boolean isUpdatable()
	{
		return updatable;
	}

	public void setUpdatable(boolean updatable)
	{
		this.updatable = updatable;
	}


	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}


	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}


	public String getCatalogName()
	{
		return catalogName;
	}

	public void setCatalogName(String catalogName)
	{
		this.catalogName = catalogName;
	}


	public String getSchemaName()
	{
		return schemaName;
	}

	public void setSchemaName(String schemaName)
	{
		this.schemaName = schemaName;
	}


	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}


	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}


	public String getRemarks()
	{
		return remarks;
	}

	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}

}
