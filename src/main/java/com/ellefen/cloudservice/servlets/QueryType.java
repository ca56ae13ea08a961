package com.ellefen.cloudservice.servlets;

/**
 * The account database queries that a DbConnection prepares, by ordinal. A query whose SQL is not
 * given here yet cannot be prepared: DbConnection raises an SQLException naming it. The admin API
 * routes that use those queries give them their SQL.
 */
public enum QueryType
{
	/** Maps an external user and its authentication source to the internal user name. */
	SELECT_INTERNAL_AUTH_USER("SELECT internal_user FROM external_auth_user WHERE external_user = ? AND auth_source = ?"),
	GET_AUTHTYPES,
	GET_AUTHTYPES_BY_ID,
	SELECT_AUTHTYPE_BY_ID,
	GET_AUTHSERVICES,
	GET_AUTHSERVICES_BY_ID,
	GET_AUTHSERVICES_BY_ID_DETAILS,
	GET_AUTHSERVICES_BY_NAME,
	GET_AUTHSERVICES_DETAILS,
	GET_AUTHSERVICES_TA,
	GET_AUTHSERVICES_TA_BY_ID,
	GET_AUTHSERVICES_TA_BY_ID_DETAILS,
	GET_AUTHSERVICES_TA_DETAILS,
	GET_AUTHSERVICES_TA_TID,
	GET_AUTHSERVICES_TA_TNAME,
	GET_AUTHSERVICES_TID,
	GET_AUTHSERVICES_TNAME,
	SELECT_AUTHSERVICE_BY_NAME,
	SELECT_AUTHSERVICE_BY_NAME_AND_ID,
	UPDATE_AUTHSERVICES_BY_ID,
	DELETE_AUTHSERVICES_BY_ID,
	GET_WHITELIST,
	GET_WHITELIST_BY_ID,
	UPDATE_WHITELIST_BY_ID,
	DELETE_WHITELIST_BY_ID,
	SELECT_DATASTORE_ID,
	SELECT_DATASOURCE_USERID,
	SELECT_DATASOURCE_LOGGING,
	UPDATE_DATASOURCE_LOGGING,
	SELECT_DATASOURCE_LOGGERS,
	INSERT_DATASOURCE_LOGGERS,
	DELETE_DATASOURCE_LOGGERS;

	final String sql;

	QueryType()
	{
		this(null);
	}

	QueryType(String sql)
	{
		this.sql = sql;
	}

	public static QueryType[] defaultType()
	{
		return values();
	}
}
