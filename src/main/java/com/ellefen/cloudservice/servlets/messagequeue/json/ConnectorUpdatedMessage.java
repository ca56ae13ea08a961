/*
 * A Message of type CONNECTOR_UPDATED that names the updated connector and its sender. Jackson
 * rebuilds it through the creator from the sender and connectorId properties.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

// Summary
//   A message that is sent when a connector is updated
public class ConnectorUpdatedMessage extends Message
{
	private String connectorId;

	public String getConnectorId ()
	{
		return connectorId;
	}

	@JsonCreator
	public ConnectorUpdatedMessage (@JsonProperty ("sender")                   String pSusbscriber,
									@JsonProperty ("connectorId")              String pConnectorId)
	{
		// No timestamp or key is passed, so Message leaves the key null and stamps the current
		// time from the thread-local context.
		super (MessageType.CONNECTOR_UPDATED, pSusbscriber);
		connectorId = pConnectorId;
	}
}
