/*
 * Implementations gather fields into one message in call order. A block opened with beginBlock
 * holds the fields that follow until endBlock closes it. resetMessage starts the next message from
 * empty.
 */
package com.ellefen.cloud.logging;

/**
 * Builds one log message of bracketed fields, for example "[rows=5][success=true]", and blocks
 * such as "request{...}".
 */
public interface LogMessageBuilder
{
	void appendField(String key, String value);

	void appendField(String key, int value);

	void appendField(String key, long value);

	void appendField(String key, boolean value);

	void appendField(String key, String[] values);

	void beginBlock(String block);

	void endBlock();

	void append(String s);

	/**
	 * Clears the message built so far.
	 */
	void resetMessage();
}
