package com.ellefen.cloudservice.odata.producer.jdbc;

import java.util.Properties;

import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.ODataProducerFactory;

/**
 * OData producer factory to create a producer built on top of a generic JDBC connection.
 */
public class JdbcProducerFactory implements ODataProducerFactory {
  @Override
  public ODataProducer create(Properties props) {
    EntityTypeMapper entityTypeMapper = new EntityTypeMapper();
    MetadataProvider metadata = new MetadataProvider();
    // Only a metadata provider and a type mapper are wired in; the mapper is registered with its
    // own class as the lookup key.
    return ProducerBuilder.builder()
        .withMetadata(metadata)
        .register(EntityTypeMapper.class, entityTypeMapper)
        .build();
  }

}
