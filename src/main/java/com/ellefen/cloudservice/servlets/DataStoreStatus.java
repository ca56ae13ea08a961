/*
 * Classifies a type name by a case-insensitive substring test, so "MyKafkaStore" is Kafka; a null
 * name is neither, and one name can match both.
 */
package com.ellefen.cloudservice.servlets;

/**
 * What the authentication plugins know of a data store type by its name: whether it is a Kafka
 * or a SOAP (Soup) data store, whose logging is configured differently.
 */
public class DataStoreStatus
{
	private final String typeName;

	public DataStoreStatus(String typeName)
	{
		this.typeName = typeName;
	}

	public boolean isKafka()
	{
		return typeName != null && typeName.toLowerCase().contains("kafka");
	}

	public boolean isSoup()
	{
		return typeName != null && typeName.toLowerCase().contains("soup");
	}
}
