package com.ellefen.util;

import com.ellefen.jdbcsnoop.SnoopSocket;

import java.net.Socket;
import java.util.Properties;

public final class	UtilSnoopIndirection {

	private	static	String footprint = "$Revision$";

	

	public	static	Socket  createSocket(Socket		underlyingSocket,

										 Properties theProperties) throws UtilException
	{
		try
		{

			// Any Throwable from the constructor, errors included, becomes UtilException 1031
			// carrying only its message.
			return new SnoopSocket(underlyingSocket, theProperties);
		}
		catch (Throwable ex)
		{
			//
			// Pass the exception within a UtilException message.
			//
			throw new UtilException(1031, ex.getMessage());
		}
	}

	/**
	 * Add text to the binary diagnostic printout of the Send Stream.
	 */
	public	static	void	addTextToSendStream(Socket	 socket,

												int		 byteNumber,
												String	 annotation,
												boolean  indent)
	{
		// The socket must be a SnoopSocket, such as one from createSocket. Any other type throws
		// ClassCastException.
		SnoopSocket	snoopSocket = (SnoopSocket) socket;

		snoopSocket.addTextToSendStream(byteNumber, annotation, indent);
	}		

	/**
	 * This method tells SnoopSocket() it should not print the given bytes into its debug log.
	 */
	public	static	void	doNotLogBytesInSendStream
		(
			Socket					socket,
			int						offset,
			int						length,
			String					annotation
		)
	{
		// Same cast rule as addTextToSendStream.
		SnoopSocket	snoopSocket = (SnoopSocket) socket;

		snoopSocket.doNotLogBytesInSendStream( offset, length, annotation );
	}
}
