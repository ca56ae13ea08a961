/*
 * Provides two shared instances of a stateless element class. writeTo emits only the code and
 * readFrom consumes nothing, because the code alone identifies the element. One instance can be
 * reused everywhere because Empty holds nothing but its code.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * The commit and rollback elements, which carry nothing but their code.
 */
public final class TransactionMessages
{
	public static final MessageElement COMMIT = new Empty(MessageElement.TX_COMMIT);
	public static final MessageElement ROLLBACK = new Empty(MessageElement.TX_ROLLBACK);

	private TransactionMessages()
	{
	}

	static final class Empty extends MessageElement
	{
		Empty(int code)
		{
			super(code);
		}

		@Override
		public void readFrom(MessageInput input)
		{
		}

		@Override
		public void writeTo(MessageOutput output) throws IOException
		{
			output.writeIntValue(code);
		}
	}
}
