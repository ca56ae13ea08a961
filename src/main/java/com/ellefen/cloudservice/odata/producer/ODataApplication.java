/*
 * Adds ProducerProvider to the classes that the base application already lists, so that Jersey
 * builds it as a provider and can hand the OData resources their producer. The producer comes from
 * a factory named in a ResourceConfig property that ODataServlet fills from its init parameters.
 */
package com.ellefen.cloudservice.odata.producer;

import java.util.Properties;
import java.util.Set;

import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.resources.DefaultODataProducerProvider;
import org.pellara.producer.resources.AbstractODataApplication;

import com.sun.jersey.api.core.ResourceConfig;

/**
 * The OData v2 application that ODataServlet runs at /api/odata: the resources and providers of
 * AbstractODataApplication and the producer's provider.
 */
public class ODataApplication extends AbstractODataApplication {

  @Override
  public Set<Class<?>> getClasses() {
    Set<Class<?>> classes = super.getClasses();
    classes.add(ProducerProvider.class);
    return classes;
  }

  /**
   * The served library's producer provider, which makes the producer (one for the application)
   * with the factory that the servlet's init parameter odata4j.producerfactory names.
   */
  @Provider
  public static class ProducerProvider extends DefaultODataProducerProvider {
    /**
     * Jersey injects this. ODataServlet copies every init parameter into its properties, and the
     * factory name is one of them.
     */
    @Context
    ResourceConfig config;

    @Override
    protected ODataProducer createInstanceFromFactoryInContainerSpecificSetting() {
      String factory = (String) config.getProperty(FACTORY_PROPNAME);
      // Without that property, this method makes no producer and returns null. The factory is
      // given an empty Properties, so it receives no settings from here.
      return factory == null ? null : newProducerFromFactory(factory, new Properties());
    }
  }
}
