/*
 * Builds the record's text directly in a StringBuilder as each call arrives, so values are never
 * kept separately. The only state besides the text is the first flag, which decides whether a
 * comma goes before the next value.
 */
package com.ellefen.cloud.logging;

/**
 * A structured log record: named values in the order they are added, where a group nests the
 * values added until endGroup under one name. toString gives the record as one line, e.g.
 * "token=Login, version=13, dataSourceLimits={7=100}".
 */
public class LogEntry {

	private final StringBuilder text = new StringBuilder();
	// true at the start of the record and of each group, where no separator goes before a value
	private boolean first = true;

	public void addField(String name, String value) {
		if (!first) {
			text.append(", ");
		}
		first = false;
		text.append(name).append('=').append(value);
	}

	public void putString(String name, String value) {
		addField(name, value);
	}

	public void putNumber(String name, long value) {
		addField(name, Long.toString(value));
	}

	public void beginGroup(String name) {
		// The name and the opening brace go out as one field, then first is reset so the group's
		// first value gets no comma. For example, beginGroup("g") then putNumber("a", 1) gives
		// "g={a=1".
		addField(name, "{");
		first = true;
	}

	public void endGroup() {
		text.append('}');
		// After the closing brace the group counts as a finished value, so the next field gets a
		// separator.
		first = false;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
