/*
 * Connection-scoped attribute whose only readable id is CURRENT_CATALOG_ID with a string value;
 * any other id makes readFrom throw an IOException, and writeLog labels the id by name or by
 * number.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Connection Scoped Attribute Message.
 * 
 */
public class CurrentCatalogAttribute extends Attribute {

	public static final int CURRENT_CATALOG_ID = 1;
	
	public CurrentCatalogAttribute(int id) {
		super(Attribute.SCOPE_CONNECTION, id);
	}

	@Override
	public void readFrom(MessageInput input) throws IOException {
		if (id == CURRENT_CATALOG_ID) {
			stringValue = input.readString();
		} else {
			throw new IOException("Invalid attribute: " + id);
		}
	}

	@Override
	public void writeLog(LogEntry entry) {
		super.writeLog(entry);

		String idString = (CURRENT_CATALOG_ID == id ? "CurrentCatalog" : Integer.toString(id));

		entry.addField("ID", idString);
	}
	
}
