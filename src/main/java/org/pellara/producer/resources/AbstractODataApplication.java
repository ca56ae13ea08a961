/*
 * Registers a fixed set of OData resource classes and providers with the JAX-RS runtime for any
 * concrete subclass application.
 */
package org.pellara.producer.resources;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.odata4j.producer.resources.ExceptionMappingProvider;
import org.odata4j.producer.resources.ODataBatchProvider;

public abstract class AbstractODataApplication extends Application {
	
	/**
	 * Builds a new set on each call holding four resource classes and two providers; being a set,
	 * their order carries no meaning.
	 */
	@Override
	  public Set<Class<?>> getClasses() {
	    final Set<Class<?>> resourceClasses = new HashSet<Class<?>>();
	    // resources 
	    resourceClasses.add(EntitiesRequestResource.class);
	    resourceClasses.add(EntityRequestResource.class);
	    resourceClasses.add(MetadataResource.class);
	    resourceClasses.add(ServiceDocumentResource.class);
	    // providers 
	    resourceClasses.add(ODataBatchProvider.class);
	    resourceClasses.add(ExceptionMappingProvider.class);
	    return resourceClasses;
	  }
}
