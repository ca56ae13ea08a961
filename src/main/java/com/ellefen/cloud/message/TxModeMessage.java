/*
 * Message with code 56 that carries a transaction mode as a compact integer and logs it. Two
 * shared instances hold modes 0 and 1 for reuse.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 * Sets the transaction mode
 */
public class TxModeMessage extends MessageElement
{
	/**
	 * These instances are shared and mutable, so setTxMode or readFrom on either changes the mode
	 * for every holder.
	 */
	public static TxModeMessage TX_MODE_ZERO = new TxModeMessage(0);
	public static TxModeMessage TX_MODE_ONE = new TxModeMessage(1);

	private int txMode;

	public TxModeMessage()
	{
		super(56);
	}

	private TxModeMessage(int mode)
	{
		super(56);
		this.txMode = mode;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		// readFrom does not read this code back, so the caller must have consumed it first.
		output.writeIntValue(code);
		output.writeCompactInt(txMode);
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#readFrom(com.ellefen.cloud.message.MessageInput)
	 */
	public void readFrom(MessageInput input)
			throws IOException
	{
		txMode = input.readCompactInt();
	}


	public int getTxMode()
	{
		return txMode;
	}


	public void setTxMode(int mode)
	{
		this.txMode = mode;
	}


	public void writeLog(LogEntry trc)
	{
		super.writeLog(trc);

		trc.putNumber("txMode", txMode);
	}

}
