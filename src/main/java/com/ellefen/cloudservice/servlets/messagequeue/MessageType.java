/*
 * Message kinds used to route messages. The dispatcher looks up a message's own type and then ALL,
 * so a listener under ALL receives everything.
 */
package com.ellefen.cloudservice.servlets.messagequeue;

/**
 * Kinds of queue messages. ALL is not a message kind: a listener added under it hears every
 * message the dispatcher reads.
 */
public enum MessageType
{
	ALL,
	STRING,
	TEST,
	AUTHENTICATION_SERVICE_CHANGED,
	CLEAR_AUTHENTICATION_CACHES,
	CONNECTOR_UPDATED,
	DATA_SOURCE_CHANGED,
	DATA_SOURCE_DELETED,
	NODE_MAP_CHANGED,
	OAUTH_CLIENT_APP_CHANGED,
	ROLE_CHANGED,
	SYSTEM_CONFIG_OPTION_CHANGED,
	SYSTEM_LIMIT_CHANGED,
	TENANT_CHANGED,
	TENANT_DELETED,
	USER_LOCKED_OUT,
	WHITELIST_CHANGED
}
