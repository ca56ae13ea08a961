package com.ellefen.cloudservice.whitelist;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The IP address a request came from, as white lists compare it.
 */
public class ClientAddress
{
	private final InetAddress address;

	private ClientAddress (InetAddress pAddress)
	{
		address = pAddress;
	}

	/**
	 * Only IP literals are taken; a host name or other text throws IllegalArgumentException, so
	 * no name lookup happens on the request path.
	 */
	public static ClientAddress of (String pAddress)
	{
		String text = (pAddress == null) ? "" : pAddress.trim ();

		if (text.isEmpty () || !(text.indexOf (':') >= 0 || text.matches ("[0-9.]+")))
		{
			throw new IllegalArgumentException ("Not an IP address: " + pAddress);
		}
		try
		{
			return new ClientAddress (InetAddress.getByName (text));
		}
		catch (UnknownHostException ex)
		{
			throw new IllegalArgumentException ("Not an IP address: " + pAddress, ex);
		}
	}

	@Override
	public String toString ()
	{
		return address.getHostAddress ();
	}
}
