/*
 * Base for attribute elements that carry a scope, a numeric id and either a string or an int
 * value. writeTo emits the element code, the scope, the id and then the string if one is set,
 * otherwise the int. readAttribute reads the scope and id, picks a subclass from the scope, and
 * leaves the value to that subclass's readFrom. writeLog adds a readable scope name to a log
 * entry.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Attribute Message.
 */
public abstract class Attribute extends MessageElement {

	/**
	 * Scope codes, sent as compact ints; writeLog names these two and prints any other scope as a
	 * plain number.
	 */
	public static final int SCOPE_CONNECTION = 1;
	public static final int SCOPE_STATEMENT = 2;

	private int scope;
	protected int id;
	protected String stringValue;
	protected int intValue;

	public Attribute(int scope, int id) {
		super(ATTRIBUTE);
		this.scope = scope;
		this.id = id;
	}

	public Attribute() {
		super(ATTRIBUTE);
	}

	@Override
	public void writeTo(MessageOutput output) throws IOException {
		output.writeIntValue(code);
		output.writeCompactInt(scope);
		output.writeCompactInt(id);

		// A non-null string takes precedence, so once a string is set the int value is never
		// written.
		if (stringValue != null) {
			output.writeString(stringValue);
		} else {
			output.writeCompactInt(intValue);
		}
	}

	/**
	 * Reading starts at the scope, so the caller must already have consumed the code byte that
	 * writeTo puts first.
	 */
	public static Attribute readAttribute(MessageInput input) throws IOException {
		Attribute attribute;

		int attributeType = input.readCompactInt();
		int id = input.readCompactInt();

		if (CurrentCatalogAttribute.SCOPE_CONNECTION == attributeType) {
			attribute = new CurrentCatalogAttribute(id);
		} else if (CurrentCatalogAttribute.SCOPE_STATEMENT == attributeType) {
			attribute = new InvalidAttributeMessage(id);
		} else {
			throw new IOException("Invalid attributeType: " + attributeType);
		}

		attribute.readFrom(input);
		return attribute;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	@Override
	public void writeLog(LogEntry entry) {
		super.writeLog(entry);

		String scopeString;
		switch (scope) {
		case SCOPE_CONNECTION:
			scopeString = "Connection";
			break;
		case SCOPE_STATEMENT:
			scopeString = "Statement";
			break;
		default:
			scopeString = Integer.toString(scope);
			break;
		}

		entry.addField("type", scopeString);
	}
}
