/*
 * Feeds single OnPremiseConnections elements to EnvironmentOnPremise.parseAttributes and checks
 * the fields it sets, on an Environment built directly over a temporary home. Attribute names and
 * boolean values match regardless of case. Unknown names and non-numeric numbers make the parse
 * fail.
 */
package com.ellefen.cloudservice.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentOnPremiseTest
{
	@TempDir
	Path home;

	private static XMLStreamReader element(String xml) throws XMLStreamException
	{
		// nextTag moves the reader onto the root start element, whose attributes parseAttributes
		// then reads.
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		reader.nextTag();
		return reader;
	}

	@Test
	void readsEveryAttributeIgnoringCase() throws Exception
	{
		Environment env = new Environment(home.toString(), null, null, null, null);
		EnvironmentOnPremise eop = new EnvironmentOnPremise();
		// The \\n puts a literal backslash-n into the attribute, and the endpoint is the text
		// after the last one.
		eop.parseAttributes(env, element("<OnPremiseConnections onPremiseConnectionTopic='t1' ONPREMISEHOSTPORT='40600'"
				+ " onPremiseConnectionMaxRetries='2' onPremiseUseOpas='FALSE' onPremiseUsingSSL='True'"
				+ " onPremiseExtendedNotification='a\\nb\\nendpoint' badProtocols='SSLv3'/>"));
		assertEquals("t1", eop.connectionTopic);
		assertEquals(40600, eop.hostPort);
		assertEquals(2, eop.maxRetries);
		assertFalse(eop.useOpas);
		assertTrue(eop.isUsingSsl());
		assertEquals("endpoint", eop.getNotificationEndpoint());
		assertEquals("SSLv3", eop.badProtocols);
		// No attribute sets d2cEnvironment, so it keeps its default, false.
		assertFalse(eop.d2cEnvironment);
	}

	@Test
	void rejectsUnknownAttributesAndBadNumbers() throws Exception
	{
		Environment env = new Environment(home.toString(), null, null, null, null);
		EnvironmentOnPremise eop = new EnvironmentOnPremise();
		// An unknown name is an XMLStreamException. A bad number escapes as the
		// NumberFormatException from parsing it.
		assertThrows(XMLStreamException.class, () -> eop.parseAttributes(env, element("<OnPremiseConnections color='red'/>")));
		assertThrows(NumberFormatException.class,
				() -> eop.parseAttributes(env, element("<OnPremiseConnections onPremiseHostPort='x'/>")));
	}
}
