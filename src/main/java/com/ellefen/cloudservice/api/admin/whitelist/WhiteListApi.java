/*
 * Serves the admin endpoints that create, list, fetch, update and delete whitelisted domains. Each
 * public handler first resolves its operation name. It then parses or validates the request with
 * an ObjectMapper borrowed from environment.mapperPool and runs its SQL through a private helper
 * wrapped in a DbOperation with the configured retry count. Finally it writes JSON or an error
 * status to the ApiCall and completes it. After a successful create, update or delete, the handler
 * broadcasts a WHITELIST_CHANGED message through postMessage. Every path that returns yields
 * false, so results reach the client only through the ApiCall writer, response status and audit
 * log.
 */
package com.ellefen.cloudservice.api.admin.whitelist;

import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.util.DateFormats;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Provide white list API. HTTP methods: POST GET PUT DELETE
 */
public class WhiteListApi extends AdminApi {

	/**
	 * Upper bound on a domain's String.length(), checked on POST entries and on PUT bodies; a
	 * domain of exactly 260 characters passes, and 261 is rejected.
	 */
	private static final int DOMAIN_NAME_MAXLENGTH = 260;
	/**
	 * Upper bound on a description's String.length(); a null description skips the check entirely.
	 */
	private static final int DESCRIPTION_MAXLENGTH = 2000;

	private static final String cors_api = "[cors_api]";
	/**
	 * Keys handed to environment.resolveName to set api.operationName; each one is "admin_api"
	 * plus "[cors_api]" plus its own tag, so this one is "admin_api[cors_api][get_whitelist]".
	 */
	private static final String get_whitelist = "admin_api" + cors_api
			+ "[get_whitelist]";
	private static final String create_whitelist = "admin_api" + cors_api
			+ "[create_whitelist]";
	private static final String update_whitelist = "admin_api" + cors_api
			+ "[update_whitelist]";
	private static final String delete_whitelist = "admin_api" + cors_api
			+ "[delete_whitelist]";

	/**
	 * Operations on white list
	 */
	public enum Operation {
		POST, GET, PUT, DELETE
	}

	public WhiteListApi(Environment env) {
		super(env);
	}

	/**
	 * Create list of new white domains. The response body will contain the
	 * newly created domains.
	 * 
	 * @param api
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws ServiceException
	 * @returns boolean always false
	 */
	public boolean createWhiteList(ApiCall api) throws JsonParseException,
			JsonMappingException, IOException, ServiceException {
		api.operationName = environment.resolveName(create_whitelist);
		// Placeholder only; the parsed body replaces it, and a parse failure returns before it is
		// used.
		WhiteListJsonUpdate domainList = new WhiteListJsonUpdate();
		ObjectMapper messageQueueMessageMapper = null;
		try {
			messageQueueMessageMapper = environment.mapperPool
					.acquire(systemSession);
			// Any exception here, not only a JSON error, ends the call with a 400. Because the
			// body classes ignore unknown properties, extra fields are dropped rather than
			// rejected.
			domainList = messageQueueMessageMapper.readValue(api.requestBody
					.toString(), WhiteListJsonUpdate.class);
		} catch (Exception e) {
			errorResponse(api, 400, 222208080);
			errorManager.createError(222208080);
			e.printStackTrace();
			return false;
		} finally {
			// Returns the mapper on both the success and the error path, then clears the reference
			// so the later finally block cannot release it a second time.
			if (messageQueueMessageMapper != null)
				environment.mapperPool.release(
						messageQueueMessageMapper, systemSession);
			messageQueueMessageMapper = null;
		}
		
		// The validator writes its own error response, so this method only has to stop.
		if (!validatePOSTRequestBody(api, domainList)) {
			return false;
		}

		try {
			// Inserts the rows and reads them back inside one DbOperation. Duplicates within the
			// body are collapsed, so the result can hold fewer entries than the request.
			WhiteListJsonDisplay result = insertWhiteList(domainList,
					api.userName);
			messageQueueMessageMapper = environment
					.mapperPool.acquire(systemSession);
			api.writer.write(messageQueueMessageMapper.writeValueAsString(result));
			// Released and cleared before the broadcast so the finally block does not release the
			// same mapper twice.
			environment.mapperPool.release(
					messageQueueMessageMapper, systemSession);
			messageQueueMessageMapper = null;
			// postMessage catches its own failures, so api.complete() still runs after the body
			// has been written.
			postMessage(api);
			api.complete();
		} catch (ServiceException e) {
			// Only ServiceException becomes a 500 here; JSON and IO errors from writing propagate
			// to the caller, as the method declares.
			errorResponse(api, 500, 222208074);
			errorManager.createError(222208074);
			return false;
		} finally {
			if (messageQueueMessageMapper != null)
				environment.mapperPool.release(
						messageQueueMessageMapper, systemSession);
		}
		return false;
	}

	/**
	 * Retrieve white list domain. It has both GET all and GET only one domain.
	 * When no ID is given, domains flagged as deleted are left out.
	 * 
	 * @param api
	 * @param whiteListId
	 * @throws ServiceException
	 * @returns boolean always false
	 */
	public boolean getWhiteList(ApiCall api, Long whiteListId)
			throws ServiceException {

		api.operationName = environment.resolveName(get_whitelist);

		ObjectMapper messageQueueMessageMapper = null;
		try {
			WhiteListJsonDisplay result = selectWhiteList(whiteListId);

			messageQueueMessageMapper = environment
					.mapperPool.acquire(systemSession);

			// With no ID, the whole wrapper is written, including the newest modification time.
			// With an ID, only the first element is written, without the wrapper.
			if (whiteListId == null) {
				api.writer.write(messageQueueMessageMapper
						.writeValueAsString(result));
				api.complete();
			} else if (result.getWhitelist().length != 0) {
				api.writer.write(messageQueueMessageMapper
						.writeValueAsString(result.getWhitelist()[0]));
				api.auditLog.record("whiteListDomain", result.getWhitelist()[0].domain);
				api.auditLog.record("whiteListDomainId", result.getWhitelist()[0].id);
				api.complete();
			} else {
				errorResponse(api, 404, 222208075, new String[] { whiteListId
						.toString() });
				errorManager.createError(222208075, new String[] { whiteListId
						.toString() });
			}

		} catch (ServiceException | JsonProcessingException e) {
			// Serialization failures share the 500 code used for database errors.
			errorResponse(api, 500, 222208074);
			errorManager.createError(222208074);
			return false;
		} finally {
			if (messageQueueMessageMapper != null)
				environment.mapperPool.release(
						messageQueueMessageMapper, systemSession);
		}

		return false;
	}

	/**
	 * Delete a white list domain.
	 * 
	 * @param api
	 * @param domainId
	 *            , domain Id.
	 * @returns boolean always false
	 */
	public boolean deleteWhiteListDomain(ApiCall api, Long domainId) {
		api.operationName = environment.resolveName(delete_whitelist);
		try {
			int result = deleteWhiteList(domainId, api.userName);
			// Zero affected rows means no row matched the ID; this gives a 404 and no broadcast.
			if (result == 0) {
				errorResponse(api, 404, 222208075, new String[] { domainId
						.toString() });
				errorManager.createError(222208075, new String[] { domainId.toString() });
				return false;
			} else {
				postMessage(api);
			}
		} catch (ServiceException e) {
			errorResponse(api, 500, 222208076, new String[] { domainId
					.toString() });
			errorManager.createError(222208076, new String[] { domainId.toString() });
			return false;
		}
		// The 204 with no body is set only after the delete and the broadcast attempt.
		api.response.setStatus(204);
		api.auditLog.record("whiteListDomainId", domainId.longValue());
		api.complete();
		return false;
	}

	/**
	 * Update properties of a white listed domain.
	 * 
	 * @param api
	 * @param whiteListDomainId
	 * @returns boolean always false
	 * @throws ServiceException
	 */
	public boolean updateWhiteList(ApiCall api, Long whiteListDomainId)
			throws ServiceException {

		api.operationName = environment.resolveName(update_whitelist);

		WhiteListDomainUpdate domainList = new WhiteListDomainUpdate();
		// domainList carries values to the SQL, while response is filled alongside it to become
		// the body; its modification time is added inside the private updateWhiteList.
		WhiteListDomainDisplay response = new WhiteListDomainDisplay();

		ObjectMapper messageQueueMessageMapper = null;
		try {
			messageQueueMessageMapper = environment
					.mapperPool.acquire(systemSession);
			try {
				// A malformed body becomes a 400; the finally block returns the mapper on this
				// early exit.
				domainList = (WhiteListDomainUpdate) messageQueueMessageMapper
						.readValue(api.requestBody.toString(),
								WhiteListDomainUpdate.class);
			} catch (IOException e) {
				errorResponse(api, 400, 222208080);
				errorManager.createError(222208080);
				return false;
			}

			// Here an empty string counts as a missing domain, as well as null.
			if (domainList.getDomain() == null
					|| domainList.getDomain().length() == 0) {
				errorResponse(api, 400, 222207940, new Object[] { "domain" });
				errorManager.createError(222207940, new String[] { "domain" });
				return false;
			}

			// The mapper goes back to the pool before the database work and is acquired again for
			// serialization, so it is not held across the update.
			environment.mapperPool.release(
					messageQueueMessageMapper, systemSession);
			messageQueueMessageMapper = null;

			// reject domain names whose length exceeds DOMAIN_NAME_MAXLENGTH
			if (domainList.getDomain().length() > DOMAIN_NAME_MAXLENGTH) {
				errorResponse(api, 400, 222208078, new String[] {
						domainList.getDomain(),
						String.valueOf(DOMAIN_NAME_MAXLENGTH) });
				errorManager.createError(222208078, new String[] { domainList.getDomain(),
						String.valueOf(DOMAIN_NAME_MAXLENGTH) });
				return false;
			}

			// reject descriptions whose length exceeds DESCRIPTION_MAXLENGTH
			if ((domainList.getDescription() != null)
					&& (domainList.getDescription().length() > DESCRIPTION_MAXLENGTH)) {
				errorResponse(api, 400, 222208079, new String[] {
						domainList.getDomain(),
						String.valueOf(DESCRIPTION_MAXLENGTH) });
				errorManager.createError(222208079, new String[] { domainList.getDomain(),
						String.valueOf(DESCRIPTION_MAXLENGTH) });
				return false;
			}

			// The path ID overrides any id sent in the body, and the caller becomes lastModifiedBy
			// on both objects.
			domainList.setId(whiteListDomainId);
			response.setId(whiteListDomainId);
			response.setDomain(domainList.getDomain());
			response.setDescription(domainList.getDescription());
			domainList.setLastModifiedby(api.userName);
			response.setLastModifiedBy(api.userName);
			// Zero updated rows means no row has this ID, which gives a 404 with no broadcast.
			int result = updateWhiteList(domainList, response);
			if (result == 0) {
				errorResponse(api, 404, 222208075, new String[] { whiteListDomainId.toString() } );
				errorManager.createError(222208075, new String[] { whiteListDomainId.toString() } );
				return false;
			}

			String string;

			messageQueueMessageMapper = environment
					.mapperPool.acquire(systemSession);
			try {
				// A serialization failure after a successful update still answers 500, even though
				// the row has already changed.
				string = messageQueueMessageMapper.writeValueAsString(response);
			} catch (JsonProcessingException e) {
				errorResponse(api, 500, 222208077, new String[] {
						whiteListDomainId.toString()
								});
				errorManager.createError(222208077, new String[] {
						whiteListDomainId.toString() });
				return false;
			}

			api.writer.write(string);

			environment.mapperPool.release(
					messageQueueMessageMapper, systemSession);
			messageQueueMessageMapper = null;

			// Broadcast only after the new values are written to the response.
			postMessage(api);

			api.auditLog.record("whiteListDomainId", whiteListDomainId.longValue());
			api.auditLog.record("whiteListDomainName", domainList.domain);
			api.complete();

		} catch (ServiceException e) {
			// Covers a ServiceException from the database update or from acquiring a mapper.
			errorResponse(api, 500, 222208077, new String[] { whiteListDomainId
					.toString() });
			errorManager.createError(222208077, new String[] { whiteListDomainId
					.toString() });
			return false;
		} finally {
			if (messageQueueMessageMapper != null)
				environment.mapperPool.release(
						messageQueueMessageMapper, systemSession);
		}
		return false;
	}

	/**
	 * The format of the body of WhiteListJsonUpdate
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WhiteListJsonUpdate {
		/**
		 * Array under the "whitelist" key of a POST body; it is null when the key is absent, which
		 * validatePOSTRequestBody rejects.
		 */
		WhiteListDomainUpdate[] whitelist;

		public WhiteListDomainUpdate[] getWhitelist() {
			return whitelist;
		}

		public void setWhitelist(WhiteListDomainUpdate[] whitelist) {
			this.whitelist = whitelist;
		}
	}

	/**
	 * The format of the body of WhiteListJsonDisplay for GET
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WhiteListJsonDisplay {
		WhiteListDomainDisplay[] whitelist;
		/**
		 * Newest modification time across the rows read, already formatted by
		 * ThreadLocalContext.formatTime.
		 */
		String lastModifiedTime;

		public WhiteListDomainDisplay[] getWhitelist() {
			return whitelist;
		}

		public void setWhitelist(WhiteListDomainDisplay[] whitelist) {
			this.whitelist = whitelist;
		}

		/**
		 * The accessors spell the property lastModifedTime, and Jackson takes the JSON key from
		 * these accessor names.
		 */
		public void setLastModifedTime(String lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}

		public String getLastModifedTime() {
			return this.lastModifiedTime;
		}
	}

	/**
	 * Json object for update domain
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WhiteListDomainUpdate {
		private String domain;
		private String description;
		private String lastModifiedBy;
		/**
		 * Primitive, so it is 0 when a body omits it; the PUT handler overwrites it with the path
		 * ID, and POST inserts never read it.
		 */
		private long id;

		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		public void setLastModifiedby(String s) {
			this.lastModifiedBy = s;
		}

		public String getLastModifiedBy() {
			return this.lastModifiedBy;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getId() {
			return this.id;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Json object for domain GET
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WhiteListDomainDisplay {
		/**
		 * Taken from the first result column on reads, or from the path ID on PUT.
		 */
		private long id;
		private String domain;
		private String description;
		private String lastModifiedBy;
		/**
		 * Formatted string, set per row on reads and from the update's own timestamp on PUT.
		 */
		private String lastModifiedTime;

		public void setDomain(String domain) {
			this.domain = domain;
		}

		public String getDomain() {
			return this.domain;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getId() {
			return this.id;
		}

		public void setLastModifiedBy(String s) {
			this.lastModifiedBy = s;
		}

		public String getLastModifiedBy() {
			return this.lastModifiedBy;
		}

		public String getLastModifiedTime() {
			return lastModifiedTime;
		}

		public void setLastModifiedTime(String lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}
	}

	/**
	 * Post message to inform White List Changed.
	 * 
	 * @param api
	 */
	public void postMessage(ApiCall api) {
		// Exceptions are caught here and never rethrown, so callers go on to complete the call
		// after an error response has been written.
		try {
			// The message carries only its type, so receivers learn that the whitelist changed but
			// not which entry.
			Message message = new Message(MessageType.WHITELIST_CHANGED);
			environment.getMessageQueueManager().postMessage(
					environment.dasBroadcastTopic, message, null);
		} catch (Exception e) {
			// Only an UnsupportedOperationException exposes its text in the response; other
			// failures send generic text, while errorManager always receives the full exception
			// text.
			if (e instanceof UnsupportedOperationException) {
				errorResponse(api, 500, 222208151, new String[] {
						environment.dasBroadcastTopic, e.toString() });
			} else {
				errorResponse(api, 500, 222208151, new String[] {
						environment.dasBroadcastTopic, "Server Error, see logs" });
			}

			errorManager.createError(222208151,
					new String[] { environment.dasBroadcastTopic, e.toString() });
		}
	}

	/**
	 * Check that the POST body has a non-empty whitelist and that every
	 * domain and description is present and within its length limit.
	 */
	private boolean validatePOSTRequestBody(ApiCall api,
			WhiteListJsonUpdate whiteList) {
		// A missing "whitelist" key and an empty array are reported with different error codes.
		if (whiteList.getWhitelist() == null) {
			errorResponse(api, 400, 222207940, new Object[] {"whitelist"});
			errorManager.createError(222207940, new String[] {"whitelist"});
			return false;
		}

		if (whiteList.getWhitelist().length == 0) {
			errorResponse(api, 400, 222208081);
			errorManager.createError(222208081);
			return false;
		}

		// Entries are checked in order and the loop stops at the first failure, so one request
		// reports a single error. Only a null domain counts as missing here.
		for (WhiteListDomainUpdate whitelistDomain : whiteList.getWhitelist()) {
			if (whitelistDomain.getDomain() == null) {
				errorResponse(api, 400, 222207940, new Object[] { "domain" });
				errorManager.createError(222207940, new String[] { "domain" });
				return false;
			}
			
			if (whitelistDomain.getDomain().length() > DOMAIN_NAME_MAXLENGTH) {
				errorResponse(api, 400, 222208078, new String[] {
						whitelistDomain.getDomain(),
						String.valueOf(DOMAIN_NAME_MAXLENGTH) });
				errorManager.createError(222208078, new String[] { whitelistDomain.getDomain(),
						String.valueOf(DOMAIN_NAME_MAXLENGTH) });
				return false;
			}

			if ((whitelistDomain.getDescription() != null)
					&& (whitelistDomain.getDescription().length() > DESCRIPTION_MAXLENGTH)) {
				errorResponse(api, 400, 222208079, new String[] {
						whitelistDomain.getDomain(),
						String.valueOf(DESCRIPTION_MAXLENGTH) });
				errorManager.createError(222208079, new String[] { whitelistDomain.getDomain(),
						String.valueOf(DESCRIPTION_MAXLENGTH) });
				return false;
			}
		}
		return true;
	}

	/**
	 * Insert whitelist domains, skipping case-insensitive duplicates, and
	 * return the added domains.
	 * 
	 * @param domainList
	 * @param loginUserName
	 * @return
	 * @throws ServiceException
	 */
	private WhiteListJsonDisplay insertWhiteList(
			final WhiteListJsonUpdate domainList,
			final String loginUserName) throws ServiceException {
		// The callback inserts each row, collects the generated keys, then calls
		// retrieveWhiteListOfIds, which runs its own DbOperation on connectionPool.
		DbOperation<WhiteListJsonDisplay> db = new DbOperation<WhiteListJsonDisplay>(
				new DbCallback<WhiteListJsonDisplay>() {
					@Override
					public WhiteListJsonDisplay execute(
							DbConnection conn, ThreadLocalContext context)
							throws SQLException {
						PreparedStatement stmt = conn
								.prepareStatementWithKeys(WriteStatementKey.INSERT_WHITELIST
										.ordinal());
						// set holds the lower-cased domains seen so far in this request. For
						// example, "Example.com" followed by "example.COM" inserts only the first,
						// with its original casing. Rows already in the table are not consulted.
						HashSet<String> set = new HashSet<String>();
						ArrayList<Integer> ids = new ArrayList<Integer>();

						for (WhiteListDomainUpdate domain : domainList
								.getWhitelist()) {
							if (!set.contains(domain.getDomain()
									.toLowerCase())) {
								set.add(domain.getDomain()
										.toLowerCase());
								stmt.setString(1, domain.getDomain());
								stmt.setString(2, domain.getDescription());
								// The current time becomes the new row's modification time.
								stmt.setLong(3,
										DateFormats.currentTime);
								stmt.setString(4, loginUserName);
								stmt.executeUpdate();
								
								ResultSet rs = stmt
										.getGeneratedKeys();
								// Generated keys are read as ints and kept in insertion order,
								// which sets the order of the returned domains.
								while (rs.next()) 
								{
									ids.add(rs.getInt(1));
								}
							}
						}
						return retrieveWhiteListOfIds(ids);
					}
				}, environment.getMeterSettings()
						.getDbRetryCount(),
				"Insert whiteList Domains");
		return db.run(connectionPool);
	}

	/**
	 * Given whiteList Id, check for its whiteList domain.
	 * 
	 * @param whiteListId
	 * @return WhiteListJsonDisplay including the white list domain.
	 * @throws ServiceException
	 */
	private WhiteListJsonDisplay selectWhiteList(final Long whiteListId)
			throws ServiceException {
		DbOperation<WhiteListJsonDisplay> db = new DbOperation<WhiteListJsonDisplay>(
				new DbCallback<WhiteListJsonDisplay>() {
					@Override
					public WhiteListJsonDisplay execute(
							DbConnection conn, ThreadLocalContext context)
							throws SQLException {
						// The query depends on whether an ID was given, and only the by-ID query
						// takes a parameter.
						PreparedStatement stmt = conn
								.prepareStatement(whiteListId == null ? QueryType.GET_WHITELIST
										.ordinal()
										: QueryType.GET_WHITELIST_BY_ID
												.ordinal());
						if (whiteListId != null) {
							stmt.setLong(1, whiteListId);
						}

						ResultSet rs = stmt.executeQuery();
						List<WhiteListDomainDisplay> list = new ArrayList<WhiteListDomainDisplay>();
						WhiteListJsonDisplay result = new WhiteListJsonDisplay();
						// Starts at 0, so an empty result still formats a time, from 0.
						long lastModifiedTime = 0;

						while (rs.next()) {
							WhiteListDomainDisplay whiteListDomain = new WhiteListDomainDisplay();
							long curLastModifiedTime = rs.getLong(5);

							// The newest time is taken before the flag check, so flagged rows
							// still count. For example, rows at 100 (flagged) and 50 give an
							// overall time of 100 but list only the second row.
							if (curLastModifiedTime > lastModifiedTime)
								lastModifiedTime = curLastModifiedTime;

							// A value of 1 in column 6 drops the row only when listing all; a
							// lookup by ID returns the row regardless.
							if (whiteListId == null) {
								if (rs.getInt(6) == 1) {
									continue;
								}
							}

							whiteListDomain.setId(rs.getLong(1));
							whiteListDomain.setDomain(rs.getString(2));
							whiteListDomain.setDescription(rs
									.getString(3));
							whiteListDomain
									.setLastModifiedBy(rs.getString(4));
							whiteListDomain.setLastModifiedTime(context
									.formatTime(curLastModifiedTime));
							list.add(whiteListDomain);
						}
						WhiteListDomainDisplay[] resultList = list
								.toArray(new WhiteListDomainDisplay[list
										.size()]);
						result.setLastModifedTime(context
								.formatTime(lastModifiedTime));
						result.setWhitelist(resultList);
						return result;
					}

				}, environment.getMeterSettings()
						.getDbRetryCount(), "Get whiteList Domains");
		return db.run(connectionPool);
	}

	/**
	 * Given white list IDs, return the domains associated with the IDs.
	 * 
	 * @param ids
	 * @return WhiteListJsonDisplay with domains and time info.
	 * @throws ServiceException
	 */
	private WhiteListJsonDisplay retrieveWhiteListOfIds(final ArrayList<Integer> ids)
			throws ServiceException {
		DbOperation<WhiteListJsonDisplay> db = new DbOperation<WhiteListJsonDisplay>(
				new DbCallback<WhiteListJsonDisplay>() {
					@Override
					public WhiteListJsonDisplay execute(
							DbConnection conn, ThreadLocalContext context)
							throws SQLException {

						List<WhiteListDomainDisplay> result = new ArrayList<WhiteListDomainDisplay>();
						WhiteListJsonDisplay json = new WhiteListJsonDisplay();
						// The by-ID query is reused for every key and applies no flag filter.
						int type = QueryType.GET_WHITELIST_BY_ID
								.ordinal();

						long lastModifiedTime = 0;
						// One query runs per ID, so an empty ID list yields an empty array and a
						// time formatted from 0.
						for (int i = 0; i < ids.size(); i++) {
							PreparedStatement stmt = conn.prepareStatement(type);
							stmt.setLong(1, (long) ids.get(i));
							ResultSet rs = stmt.executeQuery();
							while (rs.next()) {
								WhiteListDomainDisplay dui = new WhiteListDomainDisplay();
								dui.setId(rs.getLong(1));
								dui.setDomain(rs.getString(2));
								dui.setDescription(rs.getString(3));
								dui.setLastModifiedBy(rs.getString(4));
								long curLastModifiedTime = rs
										.getLong(5);
								dui.setLastModifiedTime(context
										.formatTime(curLastModifiedTime));
								if (curLastModifiedTime > lastModifiedTime)
									lastModifiedTime = curLastModifiedTime;
								result.add(dui);
							}
						}
						WhiteListDomainDisplay[] resultList = result
								.toArray(new WhiteListDomainDisplay[result
										.size()]);
						json.setLastModifedTime(context
								.formatTime(lastModifiedTime));
						json.setWhitelist(resultList);
						return json;
					}
				}, environment.getMeterSettings()
						.getDbRetryCount(), "Retrieve Whitelisted domains created.");
		return db.run(connectionPool);
	}

	/**
	 * Delete a certain whiteList domain from the whiteList table.
	 * 
	 * @param id
	 * @param logedInUsername
	 * @return number of rows updated.
	 * @throws ServiceException
	 */
	private int deleteWhiteList(final Long id, final String logedInUsername)
			throws ServiceException {

		DbOperation<Integer> db = new DbOperation<Integer>(
				new DbCallback<Integer>() {
					@Override
					public Integer execute(DbConnection conn,
							ThreadLocalContext context) throws SQLException {
						PreparedStatement stmt = conn
								.prepareStatement(QueryType.DELETE_WHITELIST_BY_ID
										.ordinal());

						// Binds the current time and the caller's name before the ID; the
						// affected-row count is returned unchanged.
						stmt.setLong(1, DateFormats.currentTime);
						stmt.setString(2, logedInUsername);
						stmt.setLong(3, id);
						return stmt.executeUpdate();
					}
				}, environment.getMeterSettings()
						.getDbRetryCount(), "Delete whiteList Domain");
		return db.run(connectionPool);
	}

	/**
	 * Update domain name and description for certain domain ID.
	 * 
	 * @param updateJson
	 * @param displayJson
	 * @return number of rows updated.
	 * @throws ServiceException
	 */
	private int updateWhiteList(final WhiteListDomainUpdate updateJson,
			final WhiteListDomainDisplay displayJson) throws ServiceException {

		DbOperation<Integer> db = new DbOperation<Integer>(
				new DbCallback<Integer>() {
					@Override
					public Integer execute(DbConnection conn,
							ThreadLocalContext context) throws SQLException {
						PreparedStatement stmt = conn
								.prepareStatement(QueryType.UPDATE_WHITELIST_BY_ID
										.ordinal());
						stmt.setString(1, updateJson.getDomain());
						stmt.setString(2, updateJson.getDescription());
						// The same timestamp is bound to the statement and formatted into
						// displayJson, so the response shows the time written to the row.
						long modifiedTime = DateFormats.currentTime;
						displayJson.setLastModifiedTime(context
								.formatTime(modifiedTime));
						stmt.setLong(3, modifiedTime);
						stmt.setString(4, updateJson.getLastModifiedBy());
						stmt.setLong(5, updateJson.getId());
						return stmt.executeUpdate();
					}
				}, environment.getMeterSettings()
						.getDbRetryCount(), "Update whiteList Domain");
		return db.run(connectionPool);
	}
}
