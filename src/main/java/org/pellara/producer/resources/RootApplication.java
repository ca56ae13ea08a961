/*
 * Gives the JAX-RS runtime the odata4j resource classes that serve the cross-domain and client
 * access policy XML documents.
 */
package org.pellara.producer.resources;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.odata4j.producer.resources.ClientAccessPolicyXmlResource;
import org.odata4j.producer.resources.CrossDomainXmlResource;

public class RootApplication extends Application {

  public RootApplication() {
  }

  @Override
  public Set<Class<?>> getClasses() {

    // A new set is built on each call, so callers never share one set.
    Set<Class<?>> c = new HashSet<Class<?>>();
    c.add(CrossDomainXmlResource.class);
    c.add(ClientAccessPolicyXmlResource.class);
    return c;
  }
}
