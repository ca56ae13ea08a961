/*
 * Wraps a UriInfo in a dynamic proxy that reports the data source's service root as the base URI
 * and cuts the first segment from getPath.
 */
package org.pellara.producer.resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The request's UriInfo with the data source's service root (the application's base followed by
 * {datasource}/) as its base URI and the path below it: the served library's format writers make the
 * links of what they write (xml:base, entity ids) from the base URI, and a feed's id from base and path.
 */
final class ServiceRoot
{
	static UriInfo of(final UriInfo uriInfo, String datasource)
	{
		// A base ending in api/ and the data source sales give a root ending in api/sales/.
		final URI root = URI.create(uriInfo.getBaseUri() + BaseResource.encodeID(datasource) + "/");
		return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] { UriInfo.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getBaseUri"))
					{
						return root;
					}
					if (method.getName().equals("getBaseUriBuilder"))
					{
						return UriBuilder.fromUri(root);
					}
					try
					{
						final Object value = method.invoke(uriInfo, args);
						// Both getPath overloads lose everything up to the first slash, so
						// sales/Orders becomes Orders; a path with no slash is kept whole.
						return method.getName().equals("getPath") ? ((String) value).substring(((String) value).indexOf('/') + 1) : value;
					}
					catch (InvocationTargetException e)
					{
						// Rethrows the UriInfo's own exception instead of the reflection wrapper.
						throw e.getCause();
					}
				});
	}
}
