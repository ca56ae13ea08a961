/*
 * Spring configuration that registers each servlet of the service at its URL patterns, the filters
 * in front of them, a servlet context listener that publishes the Environment, and a listener that
 * adds a second Tomcat connector once the web server has started. Filters are mapped by URL
 * pattern, not by servlet, so a filter and its servlet are linked only through a shared pattern
 * constant. The order of each filter sets its place in the chain, lowest first: on ADMIN_API a
 * request passes adminWhiteListFilter (3), then adminAuthenticationFilter (4), then
 * adminTenantUserWhiteListFilter (10), so the tenant and user check runs only after
 * authentication.
 */
package com.ellefen.cloudservice.spring;

import com.ellefen.cloudservice.api.admin.AdminAPIServlet;
import com.ellefen.cloudservice.api.mgmt.ManagementAPIServlet;
import com.ellefen.cloudservice.data.DataServlet;
import com.ellefen.cloudservice.odata.auth.FilterLogger;
import com.ellefen.cloudservice.odata.jdbc.JdbcServlet;
import com.ellefen.cloudservice.servlets.CloudSql;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.RequestDecompressFilter;
import com.ellefen.cloudservice.servlets.TraceFilter;
import com.ellefen.cloudservice.util.IPWhiteListFilter;
import com.ellefen.cloudservice.util.IPWhiteListTenantUserFilter;
import com.ellefen.cloudservice.api.PublicAPIServlet;
import jakarta.servlet.Filter;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletException;
import java.util.logging.Level;
import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.context.ApplicationListener;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The servlets and filters of the cloud service, each at its path. README lists the table.
 */
@Configuration
public class ServletRegistrations {

	/**
	 * Each pattern constant is shared by a servlet and its filters; changing one moves them all
	 * together, which keeps the filters in front of their servlet.
	 */
	static final String CLOUD_SQL = "/cloudservice/CloudSql/*";
	static final String ADMIN_API = "/api/admin/*";

	@Bean
	public ServletRegistrationBean<CloudSql> cloudSql() {
		ServletRegistrationBean<CloudSql> bean = new ServletRegistrationBean<>(new CloudSql(), CLOUD_SQL);
		// CloudSql is loaded and initialised at startup instead of on its first request.
		bean.setLoadOnStartup(1);
		return bean;
	}

	@Bean
	public FilterRegistrationBean<TraceFilter> traceFilter() {
		// Order 1 makes tracing the first filter on CloudSql, ahead of decompression (2) and the
		// IP check (3).
		return filter(new TraceFilter(), 1, CLOUD_SQL);
	}

	@Bean
	public FilterRegistrationBean<RequestDecompressFilter> requestDecompressFilter() {
		return filter(new RequestDecompressFilter(), 2, CLOUD_SQL);
	}

	/**
	 * The data access API's IP check; it also readies the request thread's context for CloudSql.
	 */
	@Bean
	public FilterRegistrationBean<IPWhiteListFilter> dataAccessWhiteListFilter() {
		// Registered under the default name; every other IPWhiteListFilter registration sets its
		// own name so that no two registrations share one.
		FilterRegistrationBean<IPWhiteListFilter> bean = filter(new IPWhiteListFilter(), 3, CLOUD_SQL);
		// Tells the filter which resource's system list to check; the other white list
		// registrations set this parameter through whiteListFilter.
		bean.addInitParameter("RESOURCE_LEVEL", "DATAACCESSAPI");
		return bean;
	}

	@Bean
	public ServletRegistrationBean<AdminAPIServlet> adminApi() {
		return new ServletRegistrationBean<>(new AdminAPIServlet(), ADMIN_API);
	}

	/**
	 * The admin API's authentication: it puts the request's user where AdminAPIServlet reads it.
	 */
	@Bean
	public FilterRegistrationBean<com.ellefen.cloudservice.api.admin.auth.AuthenticationFilter> adminAuthenticationFilter() {
		// Given its own name because the same filter class is registered again for the data
		// service.
		return filter(new com.ellefen.cloudservice.api.admin.auth.AuthenticationFilter(), "adminAuthenticationFilter", 4, ADMIN_API);
	}

	// Management API: the servlet and its authentication filter, which puts the
	// request's user where the servlet and the Spring controllers read it.
	static final String MGMT_API = "/api/mgmt/*";

	@Bean
	public ServletRegistrationBean<ManagementAPIServlet> managementApi() {
		return new ServletRegistrationBean<>(new ManagementAPIServlet(), MGMT_API);
	}

	@Bean
	public FilterRegistrationBean<com.ellefen.cloudservice.api.mgmt.auth.AuthenticationFilter> mgmtAuthenticationFilter() {
		// Order 5 places authentication after mgmtWhiteListFilter (3) and before
		// mgmtTenantUserWhiteListFilter (10).
		return filter(new com.ellefen.cloudservice.api.mgmt.auth.AuthenticationFilter(), "mgmtAuthenticationFilter", 5, MGMT_API);
	}

	// the data service (DataServlet picks its handler by servlet path; PUT and DELETE
	// go to /file), behind the admin API's authentication filter (README says why)
	static final String[] DATA = { "/http", "/file", "/opc" };

	@Bean
	public ServletRegistrationBean<DataServlet> dataServlet() {
		return new ServletRegistrationBean<>(new DataServlet(), DATA);
	}

	@Bean
	public FilterRegistrationBean<com.ellefen.cloudservice.api.admin.auth.AuthenticationFilter> dataAuthenticationFilter() {
		// A second, separately named registration of the admin API's filter class; it is the only
		// filter this class maps to DATA.
		return filter(new com.ellefen.cloudservice.api.admin.auth.AuthenticationFilter(), "dataAuthenticationFilter", 5, DATA);
	}

	// OData v4: JdbcServlet at /api/odata4/* (a data source's service root is
	// /api/odata4/{name}) behind FilterLogger, which wraps the OData AuthenticationFilter. Both
	// filters read the environment from the servlet context's attribute cloud.environment, which
	// the listener sets for the application's life.
	static final String ODATA4 = "/api/odata4/*";

	@Bean
	public ServletListenerRegistrationBean<ServletContextListener> cloudEnvironment() {
		// Gets an Environment instance when the context starts and releases it when the context
		// stops, so the instance named by the attribute is held for the application's whole life.
		return new ServletListenerRegistrationBean<>(new ServletContextListener() {
			@Override
			public void contextInitialized(ServletContextEvent event) {
				try {
					event.getServletContext().setAttribute("cloud.environment", Environment.getInstance());
				} catch (ServletException e) {
					// contextInitialized cannot throw a checked ServletException, so a failure to
					// get the environment is rethrown unchecked and fails startup.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void contextDestroyed(ServletContextEvent event) {
				Environment.release();
			}
		});
	}

	@Bean
	public ServletRegistrationBean<JdbcServlet> odata4() {
		return new ServletRegistrationBean<>(new JdbcServlet(), ODATA4);
	}

	@Bean
	public FilterRegistrationBean<FilterLogger> odataAuthenticationFilter() {
		return odataFilter("odataAuthenticationFilter", ODATA4);
	}

	/** FilterLogger wrapping the OData AuthenticationFilter, in front of an OData servlet. */
	private static FilterRegistrationBean<FilterLogger> odataFilter(String name, String path) {
		FilterRegistrationBean<FilterLogger> bean = filter(new FilterLogger(), name, 6, path);
		// FilterLogger is told by class name which filter to wrap; both OData registrations come
		// through here, so both wrap the same class at order 6.
		bean.addInitParameter("WrappedFilterClass", com.ellefen.cloudservice.odata.auth.AuthenticationFilter.class.getName());
		return bean;
	}

	// the public API, and the IP white list filters of the APIs: IPWhiteListFilter in
	// front (the originating address against the system's list of the resource), and
	// IPWhiteListTenantUserFilter after an API's authentication filter (the address against the
	// lists of the principal's tenant and user)
	static final String PUBLIC_API = "/api/public/*";

	@Bean
	public ServletRegistrationBean<PublicAPIServlet> publicApi() {
		return new ServletRegistrationBean<>(new PublicAPIServlet(), PUBLIC_API);
	}

	@Bean
	public FilterRegistrationBean<IPWhiteListFilter> publicWhiteListFilter() {
		return whiteListFilter(new IPWhiteListFilter(), "publicWhiteListFilter", 3, "WEBUI", PUBLIC_API);
	}

	@Bean
	public FilterRegistrationBean<IPWhiteListFilter> adminWhiteListFilter() {
		return whiteListFilter(new IPWhiteListFilter(), "adminWhiteListFilter", 3, "ADMINAPI", ADMIN_API);
	}

	@Bean
	public FilterRegistrationBean<IPWhiteListTenantUserFilter> adminTenantUserWhiteListFilter() {
		// Order 10 places the tenant and user check after adminAuthenticationFilter (4), which
		// supplies the principal whose tenant and user are checked.
		return whiteListFilter(new IPWhiteListTenantUserFilter(), "adminTenantUserWhiteListFilter", 10, "ADMINAPI", ADMIN_API);
	}

	@Bean
	public FilterRegistrationBean<IPWhiteListFilter> mgmtWhiteListFilter() {
		return whiteListFilter(new IPWhiteListFilter(), "mgmtWhiteListFilter", 3, "MGMTAPI", MGMT_API);
	}

	@Bean
	public FilterRegistrationBean<IPWhiteListTenantUserFilter> mgmtTenantUserWhiteListFilter() {
		return whiteListFilter(new IPWhiteListTenantUserFilter(), "mgmtTenantUserWhiteListFilter", 10, "MGMTAPI", MGMT_API);
	}

	private static <T extends Filter> FilterRegistrationBean<T> whiteListFilter(T filter, String name, int order, String resource, String path) {
		FilterRegistrationBean<T> bean = filter(filter, name, order, path);
		// Every white list registration carries its resource level as the RESOURCE_LEVEL init
		// parameter.
		bean.addInitParameter("RESOURCE_LEVEL", resource);
		return bean;
	}

	// the OAuth server (login, authorize, consent, token); its views are the JSPs under
	// META-INF/resources/WEB-INF/oauth of the class path, which Jasper renders
	static final String OAUTH = "/oauth/*";

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.oauth.server.OAuthFlowServlet> oauthFlowServlet() {
		return new ServletRegistrationBean<>(new com.ellefen.cloudservice.oauth.server.OAuthFlowServlet(), OAUTH);
	}

	// the internal API behind its authentication filter, the node-to-node API (it checks
	// the port and the persistence database's token itself) and the swagger documents; the
	// internal port that the node-to-node API is served on (update.properties'
	// MUSTANG_INTERNAL_API_PORT on MUSTANG_SERVER), opened once the server has started and the
	// environment has read it
	static final String INTERNAL_API = "/api/internal/*";

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.api.internal.InternalAPIServlet> internalApi() {
		return new ServletRegistrationBean<>(new com.ellefen.cloudservice.api.internal.InternalAPIServlet(), INTERNAL_API);
	}

	@Bean
	public FilterRegistrationBean<com.ellefen.cloudservice.api.internal.auth.AuthenticationFilter> internalAuthenticationFilter() {
		return filter(new com.ellefen.cloudservice.api.internal.auth.AuthenticationFilter(), "internalAuthenticationFilter", 7, INTERNAL_API);
	}

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.api.persist.PersistServlet> persistApi() {
		return new ServletRegistrationBean<>(new com.ellefen.cloudservice.api.persist.PersistServlet(), "/api/persist/*");
	}

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.api.swagger.SwagServlet> swaggerApi() {
		return new ServletRegistrationBean<>(new com.ellefen.cloudservice.api.swagger.SwagServlet(), "/api/swagger/*");
	}

	@Bean
	public ApplicationListener<WebServerInitializedEvent> internalPort() {
		return event -> {
			// Only an embedded Tomcat can take an extra connector; with any other web server
			// nothing is opened.
			if (!(event.getWebServer() instanceof TomcatWebServer tomcat)) {
				return;
			}
			Environment environment;
			try {
				// Taken here and released in the finally below, so this listener holds the
				// environment only while it reads the port settings.
				environment = Environment.getInstance();
			} catch (ServletException e) {
				throw new IllegalStateException(e);
			}
			try {
				int port = environment.internalDASPortNonSSL;
				// A port of zero or below opens nothing, and a port equal to the main one is
				// skipped because the main connector already serves it.
				if (port > 0 && port != tomcat.getPort()) {
					Connector connector = new Connector();
					connector.setPort(port);
					// Binds the new connector to the environment's internal host name instead of
					// to every interface.
					connector.setProperty("address", environment.internalHostName);
					try {
						tomcat.getTomcat().getService().addConnector(connector);
					} catch (IllegalArgumentException e) {
						// A connector that could not be added is taken out of the service again,
						// and the failure is logged rather than thrown, so the server keeps
						// running without the internal port.
						tomcat.getTomcat().getService().removeConnector(connector);
						environment.logger.log(Level.SEVERE, "Unable to open the internal port " + port, e);
					}
				}
			} finally {
				Environment.release();
			}
		};
	}

	// OData v2 (the org.pellara resources on odata4j, run by Jersey 1 in ODataServlet) at
	// /api/odata/* (a data source's service root is /api/odata/{name}) behind a second registration
	// of the OData filters; the served library's cross-domain files at the root
	static final String ODATA2 = "/api/odata/*";

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.odata.producer.ODataServlet> odata2() {
		ServletRegistrationBean<com.ellefen.cloudservice.odata.producer.ODataServlet> bean =
				odataServlet("odata2", com.ellefen.cloudservice.odata.producer.ODataApplication.class, ODATA2);
		// Passed by class name as an init parameter of this registration only; odataRoot carries
		// none.
		bean.addInitParameter("odata4j.producerfactory", com.ellefen.cloudservice.odata.producer.jdbc.JdbcProducerFactory.class.getName());
		return bean;
	}

	@Bean
	public FilterRegistrationBean<FilterLogger> odata2AuthenticationFilter() {
		return odataFilter("odata2AuthenticationFilter", ODATA2);
	}

	@Bean
	public ServletRegistrationBean<com.ellefen.cloudservice.odata.producer.ODataServlet> odataRoot() {
		// The root application is mapped only to these two exact paths, the cross-domain policy
		// files.
		return odataServlet("odataRoot", org.pellara.producer.resources.RootApplication.class, "/crossdomain.xml", "/clientaccesspolicy.xml");
	}

	/** ODataServlet running the JAX-RS application at the paths. */
	private static ServletRegistrationBean<com.ellefen.cloudservice.odata.producer.ODataServlet> odataServlet(String name, Class<?> application,
			String... paths) {
		ServletRegistrationBean<com.ellefen.cloudservice.odata.producer.ODataServlet> bean =
				new ServletRegistrationBean<>(new com.ellefen.cloudservice.odata.producer.ODataServlet(), paths);
		// Both ODataServlet registrations need names of their own, because a servlet name may
		// occur only once in a context.
		bean.setName(name);
		// The JAX-RS application is passed by class name, so each ODataServlet registration can
		// run a different application.
		bean.addInitParameter("javax.ws.rs.Application", application.getName());
		return bean;
	}

	private static <T extends Filter> FilterRegistrationBean<T> filter(T filter, int order, String... paths) {
		// The empty servlet list leaves the URL patterns added next as the only mapping; a
		// registration with neither patterns nor servlets would be mapped to every path.
		FilterRegistrationBean<T> bean = new FilterRegistrationBean<>(filter, new ServletRegistrationBean<?>[0]);
		bean.addUrlPatterns(paths);
		// Lower orders run earlier in a request's filter chain.
		bean.setOrder(order);
		return bean;
	}

	/** A filter registration under its own name, where the class's name would not tell it from another registration. */
	private static <T extends Filter> FilterRegistrationBean<T> filter(T filter, String name, int order, String... paths) {
		FilterRegistrationBean<T> bean = filter(filter, order, paths);
		bean.setName(name);
		return bean;
	}
}
