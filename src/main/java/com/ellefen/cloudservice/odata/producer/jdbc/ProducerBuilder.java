/*
 * Assembles a library JdbcProducer whose connection always comes from the request thread's
 * session. Callers chain withMetadata and register, then call build. build adds replacement
 * commands for entity sets and single entities, and both turn rows into entities through
 * typedEntity, driven by the entity type's properties. Errors on opening a connection become OData
 * exceptions inside SessionJdbc, so every command that runs SQL reports them the same way.
 */
package com.ellefen.cloudservice.odata.producer.jdbc;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.core4j.ThrowingFunc1;
import org.odata4j.command.Command;
import org.odata4j.command.CommandResult;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.Throwables;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.InlineCount;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.command.GetEntitiesCommandContext;
import org.odata4j.producer.command.GetEntityCommandContext;
import org.odata4j.producer.command.GetMetadataCommandContext;
import org.odata4j.producer.jdbc.Jdbc;
import org.odata4j.producer.jdbc.JdbcGetEntitiesCommand;
import org.odata4j.producer.jdbc.JdbcGetEntityCommand;
import org.odata4j.producer.jdbc.JdbcMetadataMapping;
import org.odata4j.producer.jdbc.JdbcProducer;
import org.pellara.exceptions.ODataProducerExceptions;

/**
 * Builds the producer of JdbcProducerFactory: the served library's JDBC producer, whose statements
 * run on the connection of the request's session (the session's member data source), with the
 * metadata of a MetadataProvider; its queries of entities give them typed by their properties,
 * and those of an entity set cut to $skip and $top.
 */
public class ProducerBuilder {
  /**
   * Each ProducerBuilder wraps one library builder, and SessionJdbc is set on it from the start.
   */
  private final JdbcProducer.Builder builder = JdbcProducer.newBuilder().jdbc(new SessionJdbc());

  public static ProducerBuilder builder() {
    return new ProducerBuilder();
  }

  public ProducerBuilder withMetadata(MetadataProvider metadata) {
    builder.insert(GetMetadataCommandContext.class, metadata);
    return this;
  }

  /**
   * A registered instance can be fetched by its type from the command contexts; MetadataProvider
   * fetches EntityTypeMapper this way.
   */
  public <T> ProducerBuilder register(Class<T> type, T instance) {
    builder.register(type, instance);
    return this;
  }

  /**
   * The entity commands go in at build time, after whatever withMetadata and register added.
   */
  public ODataProducer build() {
    builder.insert(GetEntitiesCommandContext.class, new GetEntities());
    builder.insert(GetEntityCommandContext.class, new GetEntity());
    return builder.build();
  }

  /**
   * The connection of the session that the request thread's context runs.
   */
  static class SessionJdbc extends Jdbc {
    SessionJdbc() {
      // No driver, URL, user or password is given, because the overridden execute does not use
      // them.
      super(null, null, null, null);
    }

    @Override
    public <T> T execute(ThrowingFunc1<Connection, T> execute) {
      ThreadLocalContext context = Environment.getThreadLocalContext();
      try {
        // The connection comes from the session that the request thread's context runs, so this
        // works only on such a thread.
        return execute.apply(context.runtime.openConnection(context));
      } catch (ServiceException e) {
        // Service errors become the OData exceptions of ODataProducerExceptions.
        // Throwables.propagate passes any other exception on unchecked.
        throw ODataProducerExceptions.mapCloudSqlException(e);
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }
  }

  /**
   * The entities as the library's command reads them (typed by their properties, so that null
   * values have a type too), cut to $skip and $top and counted for $inlinecount=allpages.
   */
  static class GetEntities extends JdbcGetEntitiesCommand {
    @Override
    public CommandResult execute(GetEntitiesCommandContext context) throws Exception {
      // The library command reads every row of the entity set first, and $skip and $top are then
      // applied in memory.
      super.execute(context);
      EntitiesResponse read = context.getResult();
      QueryInfo query = context.getQueryInfo();
      List<OEntity> entities = read.getEntities();
      int from = query.skip == null ? 0 : Math.min(query.skip, entities.size());
      // Example: with 10 entities, $skip=3 and $top=5 give rows 3 to 8. $skip=20 gives from = to =
      // 10, an empty page. $top=5 alone gives rows 0 to 5.
      int to = query.top == null ? entities.size() : Math.min(from + query.top, entities.size());
      // The count is the number of all rows read, not the size of the page.
      Integer count = query.inlineCount == InlineCount.ALLPAGES ? entities.size() : null;
      context.setResult(Responses.entities(entities.subList(from, to), read.getEntitySet(), count, null));
      return CommandResult.COMPLETE;
    }

    @Override
    protected OEntity toOEntity(JdbcMetadataMapping mapping, EdmEntitySet entitySet, ResultSet results) throws SQLException {
      return typedEntity(mapping, entitySet, results);
    }
  }

  /**
   * The entity of a key as the library's command reads it, typed by its properties.
   */
  static class GetEntity extends JdbcGetEntityCommand {
    @Override
    public CommandResult execute(GetEntityCommandContext context) throws Exception {
      // super sets the result; returning COMPLETE ends the command chain here.
      super.execute(context);
      return CommandResult.COMPLETE;
    }

    @Override
    protected OEntity toOEntity(JdbcMetadataMapping mapping, EdmEntitySet entitySet, ResultSet results) throws SQLException {
      return typedEntity(mapping, entitySet, results);
    }
  }

  static OEntity typedEntity(JdbcMetadataMapping mapping, EdmEntitySet entitySet, ResultSet results) throws SQLException {
    List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
    // Each property of the entity type is read from its mapped column. The cast holds because
    // EntityTypeMapper gives only simple types, and passing the type keeps it on null values.
    for (EdmProperty property : entitySet.getType().getProperties()) {
      properties.add(OProperties.simple(property.getName(), (EdmSimpleType<?>) property.getType(),
          results.getObject(mapping.getMappedColumn(property).columnName)));
    }
    // The key is inferred from the entity set's key properties among the values just read.
    return OEntities.create(entitySet, OEntityKey.infer(entitySet, properties), properties, Collections.<OLink>emptyList());
  }
}
