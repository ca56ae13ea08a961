/*
 * Checks how ErrorManager builds ServiceExceptions from message ids, including the bundle text
 * with arguments, the error or warning type and the SQL state chosen by id. It also checks how it
 * writes exception chains as binary message elements. A BufferedMessageOutput collects the bytes,
 * and a MessageFormatter reads them back field by field, so the tests fix the wire order of each
 * link. Before each test, a RequestSession is set as this thread's runtime on an Environment built
 * directly.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.message.BufferedMessageOutput;
import com.ellefen.cloud.message.MessageElement;
import com.ellefen.cloud.message.MessageFormatter;
import com.ellefen.util.BufferPool;

class ErrorManagerTest
{
	@TempDir
	Path home;

	ErrorManager errorManager;

	@BeforeEach
	void setUp() throws Exception
	{
		Environment env = new Environment(home.toString(), null, null, null, null);
		// The Environment is made directly, not through getInstance, and its session becomes the
		// thread-local runtime before the ErrorManager is created.
		Environment.getThreadLocalContext().runtime = new RequestSession(env, new ServiceConfig(new ServiceSource(env)), 0, 0, null, false, null);
		errorManager = new ErrorManager();
	}

	@Test
	void formatsBundleTextWithArgumentsAndFallsBackForUnknownIds()
	{
		// The text for 222206001 takes the user and the data source as its two arguments.
		// createError gives type 4, while createWarning gives type 1.
		ServiceException error = errorManager.createError(222206001, new Object[] { "ann", "sales" });
		assertEquals("User ann has no access to data source sales.", error.getMessage());
		assertEquals(222206001, error.getErrorCode());
		assertEquals(4, error.getErrorType());

		ServiceException warning = errorManager.createWarning(222206066, "GET");
		assertEquals("Invalid URL for GET.", warning.getMessage());
		assertEquals(1, warning.getErrorType());

		// An id with no text gives a fallback naming the id, and the argument goes unused.
		assertEquals("(Internal Error) Message 222299999 not found.", errorManager.formatMessage(222299999, new Object[] { "x" }));
	}

	@Test
	void mapsMessageIdsToSqlStates()
	{
		// The SQL state follows the message id, not whether the exception is a warning or an
		// error.
		assertEquals("28000", errorManager.createWarning(222206001).getSQLState());
		assertEquals("28000", errorManager.createError(222206049).getSQLState());
		assertEquals("08S01", errorManager.createWarning(222206063).getSQLState());
		assertEquals("HYT00", errorManager.createWarning(222206137).getSQLState());
		assertEquals("HY000", errorManager.createWarning(222206066).getSQLState());
	}

	@Test
	void writesEveryLinkOfAnExceptionChain() throws Exception
	{
		// The six-argument constructor also sets the two trailing values, 7 and 8, which are
		// written after the type.
		ServiceException first = new ServiceException("first", "28000", 222206001, 4, 7, 8);
		ServiceException second = new ServiceException("second", "HY000", 222206066, 1);
		first.setNextException(second);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedMessageOutput out = new BufferedMessageOutput(new BufferPool());
		out.setOutput(bytes);
		errorManager.writeExceptionChain(first, out);
		// A 255 byte after the chain proves the writer adds nothing past the last link.
		out.writeByte(255);
		out.flush();

		MessageFormatter in = new MessageFormatter(new BufferPool());
		in.setInput(new ByteArrayInputStream(bytes.toByteArray()));
		// Each link is an ERROR byte, then the message, the code as a compact int, the SQL state,
		// the type and two trailing compact ints.
		assertEquals(MessageElement.ERROR, in.readUnsignedByte());
		assertEquals("first", in.readString());
		assertEquals(222206001, in.readCompactInt());
		assertEquals("28000", in.readString());
		assertEquals(4, in.readCompactInt());
		assertEquals(7, in.readCompactInt());
		assertEquals(8, in.readCompactInt());
		assertEquals(MessageElement.ERROR, in.readUnsignedByte());
		assertEquals("second", in.readString());
		assertEquals(222206066, in.readCompactInt());
		// The second link's state and last value are read only to move past them.
		in.readString();
		assertEquals(1, in.readCompactInt());
		// The four-argument constructor leaves the first trailing value at 0.
		assertEquals(0, in.readCompactInt());
		in.readCompactInt();
		assertEquals(255, in.readUnsignedByte());
	}

	@Test
	void chainWithStateForcesTheWarningState() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedMessageOutput out = new BufferedMessageOutput(new BufferPool());
		out.setOutput(bytes);
		// A type-1 exception with state 28000 is written as a WARNING element, and its state
		// becomes 01000.
		errorManager.writeExceptionChainWithState(new ServiceException("w", "28000", 1, 1), out);
		out.flush();

		MessageFormatter in = new MessageFormatter(new BufferPool());
		in.setInput(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(MessageElement.WARNING, in.readUnsignedByte());
		in.readString();
		in.readCompactInt();
		assertEquals("01000", in.readString());
	}
}
