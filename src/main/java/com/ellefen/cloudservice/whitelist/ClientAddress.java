/*
 * Wraps an InetAddress that is parsed only from an IP literal and compares it byte by byte against
 * address ranges. of screens the text before InetAddress sees it. toString gives the numeric form
 * of the address.
 */
package com.ellefen.cloudservice.whitelist;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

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

		// Text containing a colon is taken as IPv6 and text of only digits and dots as IPv4; a
		// name such as localhost fails here.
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

	/**
	 * True when this address lies from pStart to pEnd, both included. An address of the other
	 * family (IPv4 against IPv6) never does.
	 */
	public boolean isWithin (ClientAddress pStart, ClientAddress pEnd)
	{
		byte[] a = address.getAddress ();
		byte[] start = pStart.address.getAddress ();
		byte[] end = pEnd.address.getAddress ();

		// Unsigned comparison makes 200 sort above 10, although the Java byte for 200 holds -56. A
		// 4-byte IPv4 address checked against 16-byte IPv6 bounds fails the length test before any
		// comparison.
		return (a.length == start.length) && (a.length == end.length)
			&& (Arrays.compareUnsigned (start, a) <= 0) && (Arrays.compareUnsigned (a, end) <= 0);
	}

	@Override
	public String toString ()
	{
		return address.getHostAddress ();
	}
}
