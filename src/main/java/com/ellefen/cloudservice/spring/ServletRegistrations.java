package com.ellefen.cloudservice.spring;

import com.ellefen.cloudservice.servlets.CloudSql;
import com.ellefen.cloudservice.servlets.RequestDecompressFilter;
import com.ellefen.cloudservice.servlets.TraceFilter;
import jakarta.servlet.Filter;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The servlets and filters of the cloud service, each at its path. README lists the table.
 */
@Configuration
public class ServletRegistrations {

	static final String CLOUD_SQL = "/cloudservice/CloudSql/*";

	@Bean
	public ServletRegistrationBean<CloudSql> cloudSql() {
		ServletRegistrationBean<CloudSql> bean = new ServletRegistrationBean<>(new CloudSql(), CLOUD_SQL);
		bean.setLoadOnStartup(1);
		return bean;
	}

	@Bean
	public FilterRegistrationBean<TraceFilter> traceFilter() {
		return filter(new TraceFilter(), 1, CLOUD_SQL);
	}

	@Bean
	public FilterRegistrationBean<RequestDecompressFilter> requestDecompressFilter() {
		return filter(new RequestDecompressFilter(), 2, CLOUD_SQL);
	}

	private static <T extends Filter> FilterRegistrationBean<T> filter(T filter, int order, String... paths) {
		FilterRegistrationBean<T> bean = new FilterRegistrationBean<>(filter, new ServletRegistrationBean<?>[0]);
		bean.addUrlPatterns(paths);
		bean.setOrder(order);
		return bean;
	}
}
