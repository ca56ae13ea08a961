/*
 * Lists the data sources a user may see and returns them as a DataSourcesList. getDatasources
 * validates the parameter map, reads the principal from the thread context, and may switch to
 * another user's id through getEndUserId. prepareStmtForGetDatasources then picks a query from the
 * filters, setStatementParameters binds its placeholders, and prepareDataSources turns each row
 * into a DataSource. The connection pool, system session, data store map and retry limit come from
 * DataSourceConfigAPI. The three query methods share the literal -32681 as the value that stands
 * for no member.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.services;

import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceConfigAPI;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.JdbcUtil;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.spring.api.common.APIException;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSource;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.DataSourcesList;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.GetDataSourceRequest;
import com.ellefen.cloudservice.spring.api.mgmt.datasources.models.GetDataSourceRequestValidator;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DataSourcesServiceImpl")
public class DataSourcesServiceImpl extends DataSourceConfigAPI implements DataSourcesService {
	/**
	 * Spring injects a proxy here that resolves to the current thread's request, so this singleton
	 * can pass per-call request data on.
	 */
	@Autowired
	HttpServletRequest request;
	@Autowired
	GetDataSourceRequestValidator reqValidator;

	/**
	 * Uses the shared Environment instance, which destroy releases when the bean is removed.
	 */
	public DataSourcesServiceImpl() throws Exception {
		this(Environment.getInstance());
	}

	public DataSourcesServiceImpl(Environment env) {
		super(env);
	}

	@Override
	public DataSourcesList getDatasources(Map<String, Object> map) throws APIException, ServletException {
		ThreadLocalContext tlc = environment.systemContext("[fetch_data_sources]");
		GetDataSourceRequest req = reqValidator.validate(map);
		com.ellefen.cloudservice.plugins.auth.AuthPrincipal principal = (com.ellefen.cloudservice.plugins.auth.AuthPrincipal) tlc.getAttribute("mgmt.principal");
		long userId = principal.getUserId();

		String ids = String.valueOf(userId);
		if (req.getUser() != null) {
			userId = getEndUserId(principal, req.getUser(), userId, 222207024, tlc);
			ids = ids + " on behalf of " + userId;
		}

		ResultSet rs = null;
		int retries = 0;
		// The query is chosen from the request alone; member is read again below because
		// setStatementParameters needs the same value to decide how many placeholders to bind.
		int queryType = prepareStmtForGetDatasources(req);

		long member = -32681;

		if (req.getMember() != null) {
			member = req.getMember();
		}
		DbConnection conn = null;
		try {
			conn = this.connectionPool.acquire(this.systemSession);
			PreparedStatement prepStmt = conn.prepareStatement(queryType);
			setStatementParameters(userId, member, prepStmt);
			rs = prepStmt.executeQuery();
			return prepareDataSources(this.request, tlc, ids, rs, conn, retries);
		} catch (ServiceException e) {
			throw new APIException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222206707,
					new String[] { ids, e.getMessage() }, e);
		} catch (SQLException e) {
			// Only an SQL failure resets the connection before the finally block hands it back.
			if (conn != null)
				conn.reset();
			throw new APIException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222206707,
					new String[] { ids, e.getMessage() }, e);
		} finally {
			putConnectionBackInPool(conn);
			JdbcUtil.closeQuietly(rs);
		}
	}


	/**
	 * Without flag 12 or flag 21 the caller may not act for another user and gets 400. With flag
	 * 12 the looked-up id is returned at once; with only flag 21 the login user must be an admin
	 * of the end user's tenant, or the call fails with 404. A lookup ServiceException becomes 404,
	 * and an SQL error becomes 500 with the caller's errorCode.
	 */
	private long getEndUserId(com.ellefen.cloudservice.plugins.auth.AuthPrincipal principal, String username, long loginUserId, int errorCode, ThreadLocalContext tlc) throws APIException, ServletException {
		if (!principal.hasFlag(12) && !principal.hasFlag(21)) {
			throw new APIException(HttpServletResponse.SC_BAD_REQUEST, 222207072,
					new String[] { String.valueOf(loginUserId), username });
		}

		long endUserId = loginUserId;
		Environment env = tlc.environment;
		DbConnection conn = null;
		try {
			endUserId = getOEMId(null, username, String.valueOf(loginUserId));
			if (principal.hasFlag(12))
				return endUserId;
			long endUserTenantId = env.getTenantsApi().getTenantIdForUser(endUserId);
			conn = this.connectionPool.acquire(this.systemSession);
			if (!isAdminForTenant(conn, loginUserId, endUserTenantId))
				throw new APIException(HttpServletResponse.SC_NOT_FOUND, 222207969, username);
		} catch (ServiceException e) {
			throw new APIException(HttpServletResponse.SC_NOT_FOUND, 222207031, username);
		} catch (SQLException e) {
			throw new APIException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCode, username);
		} finally {
			putConnectionBackInPool(conn);
		}

		return endUserId;
	}


	/**
	 * Reads columns by position: id, name, data store, description, then two counts that set the
	 * sharing flags. Rows whose data store is not in dataStoreMap are logged as a warning and left
	 * out of the list.
	 */
	private DataSourcesList prepareDataSources(HttpServletRequest req, ThreadLocalContext tlc, String ids, ResultSet rs, DbConnection conn, int retries) throws SQLException, APIException, ServletException {
		DataSourcesList cfgList = new DataSourcesList();

		while (rs.next()) {
			try {
				long dsid = rs.getLong(1);
				String name = rs.getString(2);

				int dsStore = rs.getInt(3);
				if (dataStoreMap.containsKey(dsStore)) {
					String desc = rs.getString(4);
					boolean isGroup = isGroup(dsStore);

					DataSource cfgElement = new DataSource();
					cfgElement.setId(dsid);
					cfgElement.setName(name);
					cfgElement.setDataStore(dsStore);
					cfgElement.setIsGroup(isGroup);
					// A null description becomes empty text, so every entry carries a description.
					cfgElement.setDescription((desc == null) ? "" : desc);

					// Column 5 and column 6 both above zero set sharedWithAnotherUser; column 5 at
					// zero or below sets sharedByAnotherUser; column 5 positive with column 6 at
					// zero sets neither.
					if (rs.getInt(5) > 0) {
						if (rs.getInt(6) > 0)
							cfgElement.setSharedWithAnotherUser(true);
					} else {
						cfgElement.setSharedByAnotherUser(true);
					}

					getDataSourceOdataDetails(conn, dsid, name, null, req, isGroup, cfgElement);

					cfgList.getDataSources().add(cfgElement);
				} else {
					tlc.beginMessage("DataSourceConfigAPI");
					tlc.appendField("dsid", dsid);
					tlc.appendField("dsName", name);
					tlc.appendField("dataStoreId", dsStore);
					tlc.append("DataStore either hidden or removed. Not returning this datasource in api response.");
					tlc.logWarning();
				}
			} catch (SQLException e) {
				// retries counts SQL errors over the whole loop, not per row. With retryLimit 3,
				// the first three errors reset the connection and skip to the next row, so each
				// failing row is left out; the fourth error throws.
				conn.reset();
				if (retries++ < this.retryLimit)
					continue;
				putConnectionBackInPool(conn);
				throw new APIException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222206707,
						new String[] { ids, e.getMessage() }, e);
			} catch (RuntimeException e) {
				putConnectionBackInPool(conn);
				throw new APIException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 222206707,
						new String[] { ids, e.getMessage() }, e);
			}
		}

		return cfgList;
	}


	/**
	 * A member gives SQL12 whatever the other filters are. Otherwise type group gives SQL13. Type
	 * simple gives SQL16, SQL17 or SQL14 when isodata is true, false or absent. Type all gives
	 * SQL15, SQL17 or the default SQL2 in the same three cases. The returned ordinal is what
	 * conn.prepareStatement receives.
	 */
	private int prepareStmtForGetDatasources(GetDataSourceRequest req) {
		int queryType;
		long member = -32681;

		if (req.getMember() != null) {
			member = req.getMember();
		}

		SharedFilter sharedFilter = SharedFilter.ALL;
		Object isodata = GetDataSourceRequestValidator.toBoolean(req.getIsodata());
		if (Boolean.TRUE.equals(isodata)) {
			sharedFilter = SharedFilter.WITH;
		} else if (Boolean.FALSE.equals(isodata)) {
			sharedFilter = SharedFilter.WITHOUT;
		}

		/*
		 * Assign default values
		 */
		queryType = QueryType.MGMT_SELECT_SQL2.ordinal();
		TypeFilter typeFilter = TypeFilter.ALL;

		String type = req.getType();
		if (type != null) {
			if (type.equals("simple")) {
				typeFilter = TypeFilter.SIMPLE;
			} else if (type.equals("group")) {
				typeFilter = TypeFilter.GROUP;
			}
		}

		if (member != -32681) {
			queryType = QueryType.MGMT_SELECT_SQL12.ordinal();
		} else if (typeFilter == TypeFilter.GROUP) {
			queryType = QueryType.MGMT_SELECT_SQL13.ordinal();
		} else if (typeFilter == TypeFilter.SIMPLE) {
			if (sharedFilter == SharedFilter.WITH) {
				queryType = QueryType.MGMT_SELECT_SQL16.ordinal();
			} else if (sharedFilter == SharedFilter.WITHOUT) {
				queryType = QueryType.MGMT_SELECT_SQL17.ordinal();
			} else {
				queryType = QueryType.MGMT_SELECT_SQL14.ordinal();
			}
		} else if (sharedFilter == SharedFilter.WITH) {
			queryType = QueryType.MGMT_SELECT_SQL15.ordinal();
		} else if (sharedFilter == SharedFilter.WITHOUT) {
			queryType = QueryType.MGMT_SELECT_SQL17.ordinal();
		}

		return queryType;
	}


	/**
	 * Values must follow the placeholder order of the chosen SQL. Without a member, five slots all
	 * get userId. With a member, eight slots get user, member, user, user, member, user, user,
	 * member.
	 */
	public static void setStatementParameters(long userId, long member, PreparedStatement prepStmt) throws SQLException {
		prepStmt.setLong(1, userId);
		int nextIndex = 2;
		if (member != -32681)
			prepStmt.setLong(nextIndex++, member);
		prepStmt.setLong(nextIndex++, userId);
		prepStmt.setLong(nextIndex++, userId);
		if (member != -32681)
			prepStmt.setLong(nextIndex++, member);
		prepStmt.setLong(nextIndex++, userId);
		prepStmt.setLong(nextIndex++, userId);
		if (member != -32681)
			prepStmt.setLong(nextIndex, member);
	}


	/**
	 * Releases the Environment that the no-argument constructor obtained when Spring destroys the
	 * bean.
	 */
	@PreDestroy
	public void destroy() {
		Environment.release();
	}
}
