/*
 * Maps each OData call that Olingo dispatches onto SQL. entitySet checks the path, and the
 * ServiceModel entity set of the same name gives the table and columns. The SQL is built with '?'
 * placeholders while the values go into a parameter list in the same order, and withConnection
 * runs it. Rows come back in the column order of select, which entity and read rely on, and Olingo
 * serializes them. Every public method charges its thread CPU time to the shared ODataRequest in a
 * finally block, and withConnection charges database time there too. init must run first, since
 * odata and serviceMetadata are used throughout.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.odata.model.ServiceModel;
import com.ellefen.cloudservice.util.DateFormats;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.ContextURL.Suffix;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.CountOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

/**
 * The processor of a request's entities: an entity set's entities ($filter comparisons joined with
 * and, or and not; $orderby, $skip, $top, $select, $count), one entity by its key, and the create,
 * update (PATCH changes the properties given, PUT sets the others null) and delete of an entity,
 * each as SQL on the session's connection whose values are parameters. A failing statement is
 * answered 400 with the database's message; what the service does not do, 501.
 */
public class ODataResourceProcessor implements EntityCollectionProcessor, EntityProcessor
{
  /**
   * This object is shared with the request's other processors. Its context supplies the model, the
   * connection and the CPU clock, and its cpuTime and waitTime collect this processor's totals.
   */
  private final ODataRequest odRequest;
  private OData odata;
  private ServiceMetadata serviceMetadata;

  public ODataResourceProcessor(ODataRequest odRequest)
  {
    this.odRequest = odRequest;
  }

  /**
   * Olingo calls this before dispatching. Every method below uses odata for serializers,
   * deserializers, URI helpers and primitive types.
   */
  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata)
  {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  @Override
  public void readEntityCollection(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType format) throws ODataApplicationException, ODataLibraryException
  {
    // Thread CPU nanoseconds at entry. The finally block adds the difference even when the method
    // throws, so failed requests are charged too.
    long cpu = cpuNow();
    try
    {
      EdmEntitySet edmSet = entitySet(uriInfo, false);
      ServiceModel.EntitySet set = odRequest.getModel().getEntitySet(edmSet.getName());
      List<Object> parameters = new ArrayList<>();
      // This fills parameters with the $filter literals in order. The COUNT and the SELECT below
      // both use this one list, and nothing else appends to it, so each statement's placeholders
      // line up with it.
      String where = filter(uriInfo.getFilterOption(), set, parameters);
      CountOption count = uriInfo.getCountOption();
      // Without $skip nothing is skipped. Without $top, -1 means no limit, which differs from an
      // explicit $top=0.
      int skip = uriInfo.getSkipOption() == null ? 0 : uriInfo.getSkipOption().getValue();
      int top = uriInfo.getTopOption() == null ? -1 : uriInfo.getTopOption().getValue();
      EntityCollection entities = new EntityCollection();
      withConnection(connection -> {
        // The count ignores $skip and $top: with $skip=20&$top=10 over 95 matching rows it is
        // still 95.
        if (count != null && count.getValue())
        {
          try (PreparedStatement ps = prepare(connection, "SELECT COUNT(*) FROM " + set.table + where, parameters);
              ResultSet rs = ps.executeQuery())
          {
            // COUNT(*) always returns one row, so the result of next() is not checked.
            rs.next();
            entities.setCount(rs.getInt(1));
          }
        }
        // $top=0 asks for no entities, so the SELECT is skipped and only the count, if requested,
        // is answered.
        if (top != 0)
        {
          try (PreparedStatement ps = prepare(connection, select(set) + where + orderBy(uriInfo.getOrderByOption(), set), parameters))
          {
            // Skipping happens here in Java, not in SQL, so the rows fetched are capped at skip
            // plus top. Example: $skip=20&$top=10 gives setMaxRows(30); rows 0 to 19 are read and
            // dropped, and rows 20 to 29 are kept.
            if (top > 0)
              ps.setMaxRows(skip + top);
            try (ResultSet rs = ps.executeQuery())
            {
              for (int row = 0; rs.next(); row++)
              {
                // Without $orderby the rows come in whatever order the database returns them, so
                // which rows a $skip drops is not fixed.
                if (row >= skip)
                  entities.getEntities().add(entity(rs, edmSet, set));
              }
            }
          }
        }
        return null;
      });
      // The entities carry every column. Here the select list only shapes the context URL, and the
      // serializer applies $select to the properties.
      EdmEntityType type = edmSet.getEntityType();
      SelectOption select = uriInfo.getSelectOption();
      ContextURL context = ContextURL.with().serviceRoot(serviceRoot(request)).entitySet(edmSet)
          .selectList(odata.createUriHelper().buildContextURLSelectList(type, null, select)).build();
      EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with().contextURL(context)
          .id(request.getRawBaseUri() + "/" + edmSet.getName()).select(select).count(count).build();
      response.setContent(odata.createSerializer(format).entityCollection(serviceMetadata, type, entities, options).getContent());
      response.setStatusCode(HttpStatusCode.OK.getStatusCode());
      response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }
    finally
    {
      odRequest.cpuTime += cpuNow() - cpu;
    }
  }

  @Override
  public void readEntity(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
      throws ODataApplicationException, ODataLibraryException
  {
    long cpu = cpuNow();
    try
    {
      // true requires a key predicate, so a path without one is answered 501.
      EdmEntitySet edmSet = entitySet(uriInfo, true);
      ServiceModel.EntitySet set = odRequest.getModel().getEntitySet(edmSet.getName());
      // A key literal that does not parse for its column's type is answered 400 by value, and a
      // key that matches no row gives 404.
      Entity entity = find(edmSet, set, key(uriInfo, set));
      if (entity == null)
        throw notFound();
      writeEntity(request, response, edmSet, entity, uriInfo.getSelectOption(), format, HttpStatusCode.OK);
    }
    finally
    {
      odRequest.cpuTime += cpuNow() - cpu;
    }
  }

  @Override
  public void createEntity(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException
  {
    long cpu = cpuNow();
    try
    {
      EdmEntitySet edmSet = entitySet(uriInfo, false);
      ServiceModel.EntitySet set = odRequest.getModel().getEntitySet(edmSet.getName());
      // The body is deserialized against the entity type, so only that type's declared properties
      // can appear in it.
      Entity body = odata.createDeserializer(requestFormat, serviceMetadata).entity(request.getBody(), edmSet.getEntityType()).getEntity();
      StringBuilder columns = new StringBuilder();
      StringBuilder values = new StringBuilder();
      List<Object> parameters = new ArrayList<>();
      Map<ServiceModel.Column, Object> key = new LinkedHashMap<>();
      List<ServiceModel.Column> generated = new ArrayList<>();
      // Only properties present in the body become columns of the INSERT, so columns left out take
      // the database's default. Example: key Id, columns Id and Name, body {"Name":"a"} gives
      // INSERT INTO t (Name) VALUES (?) and puts Id in generated.
      for (ServiceModel.Column column : set.columns)
      {
        Property property = body.getProperty(column.name);
        if (property != null)
        {
          columns.append(columns.length() == 0 ? "" : ", ").append(column.sqlName);
          values.append(values.length() == 0 ? "?" : ", ?");
          parameters.add(jdbc(property.getValue(), column.type));
        }
        // A key column missing from the body is left to the database to generate. A key column
        // that is given goes straight into the key used to read the row back.
        if (set.keys.contains(column))
        {
          if (property == null)
            generated.add(column);
          else
            key.put(column, jdbc(property.getValue(), column.type));
        }
      }
      String sql = "INSERT INTO " + set.table + " (" + columns + ") VALUES (" + values + ")";
      withConnection(connection -> {
        // Generated keys are requested only when some key column was left out of the body.
        try (PreparedStatement ps = generated.isEmpty() ? connection.prepareStatement(sql)
            : connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
          for (int i = 0; i < parameters.size(); i++)
            ps.setObject(i + 1, parameters.get(i));
          ps.executeUpdate();
          if (!generated.isEmpty())
          {
            // PostgreSQL gives every column of the row by name, MariaDB the generated value alone
            try (ResultSet rs = ps.getGeneratedKeys())
            {
              if (rs.next())
              {
                // With more than one result column, each generated value is looked up by the key
                // column's columnName; with exactly one column, that single value is taken.
                for (ServiceModel.Column column : generated)
                  key.put(column, rs.getMetaData().getColumnCount() > 1 ? rs.getObject(column.columnName) : rs.getObject(1));
              }
            }
          }
        }
        return null;
      });
      // The row is read back so that the answer shows generated keys and database defaults; if no
      // row is found for the key, the answer is 404.
      Entity entity = find(edmSet, set, key);
      if (entity == null)
        throw notFound();
      // The entity id is relative, for example People(5), so the Location is the base URI, a slash
      // and that id.
      response.setHeader(HttpHeader.LOCATION, request.getRawBaseUri() + "/" + entity.getId());
      writeEntity(request, response, edmSet, entity, null, responseFormat, HttpStatusCode.CREATED);
    }
    finally
    {
      odRequest.cpuTime += cpuNow() - cpu;
    }
  }

  @Override
  public void updateEntity(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException
  {
    long cpu = cpuNow();
    try
    {
      EdmEntitySet edmSet = entitySet(uriInfo, true);
      ServiceModel.EntitySet set = odRequest.getModel().getEntitySet(edmSet.getName());
      Map<ServiceModel.Column, Object> key = key(uriInfo, set);
      Entity body = odata.createDeserializer(requestFormat, serviceMetadata).entity(request.getBody(), edmSet.getEntityType()).getEntity();
      // PUT replaces the entity and PATCH merges into it: the method decides whether columns
      // missing from the body are set to null.
      boolean replace = request.getMethod() == HttpMethod.PUT;
      StringBuilder changes = new StringBuilder();
      List<Object> parameters = new ArrayList<>();
      // Example: key Id, columns Id, Name and Age, body {"Name":"b"}. PATCH gives SET Name = ?,
      // while PUT gives SET Name = ?, Age = ? with Age null. Key columns are never in SET, even
      // when the body holds them.
      for (ServiceModel.Column column : set.columns)
      {
        Property property = body.getProperty(column.name);
        if (!set.keys.contains(column) && (property != null || replace))
        {
          changes.append(changes.length() == 0 ? "" : ", ").append(column.sqlName).append(" = ?");
          parameters.add(property == null ? null : jdbc(property.getValue(), column.type));
        }
      }
      // With no column to change there is no UPDATE to write, but looking the entity up still
      // decides between 204 and 404.
      if (changes.length() == 0)
      {
        if (find(edmSet, set, key) == null)
          throw notFound();
      }
      else if (write("UPDATE " + set.table + " SET " + changes, parameters, key) == 0)
        throw notFound();
      // This is reached only when the row exists: either the UPDATE changed it or the lookup found
      // it. The SET values were put into parameters before write appended the key values, which
      // matches the placeholders' order.
      response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }
    finally
    {
      odRequest.cpuTime += cpuNow() - cpu;
    }
  }

  @Override
  public void deleteEntity(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, UriInfo uriInfo)
      throws ODataApplicationException, ODataLibraryException
  {
    long cpu = cpuNow();
    try
    {
      EdmEntitySet edmSet = entitySet(uriInfo, true);
      ServiceModel.EntitySet set = odRequest.getModel().getEntitySet(edmSet.getName());
      // A fresh list is passed because where appends the key values to it. A DELETE that matches
      // no row gives 404.
      if (write("DELETE FROM " + set.table, new ArrayList<>(), key(uriInfo, set)) == 0)
        throw notFound();
      response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }
    finally
    {
      odRequest.cpuTime += cpuNow() - cpu;
    }
  }

  private long cpuNow()
  {
    // Current thread CPU time in nanoseconds, read through the context's threadBean.
    return odRequest.getContext().threadBean.getCurrentThreadCpuTime();
  }

  private static URI serviceRoot(org.apache.olingo.server.api.ODataRequest request)
  {
    return URI.create(request.getRawBaseUri() + "/");
  }

  /**
   * The entity set the path names: an entity set, with a key where one entity is meant; other
   * paths (navigation, properties, $count) the service does not serve.
   */
  private static EdmEntitySet entitySet(UriInfo uriInfo, boolean withKey) throws ODataApplicationException
  {
    List<UriResource> parts = uriInfo.getUriResourceParts();
    // The path must be exactly one segment, an entity set, and the presence of a key must match
    // withKey. Example: People passes for a collection and People(1) for one entity. People(1)
    // asked as a collection, People without a key asked as one entity, or People(1)/Name (two
    // segments) all give 501.
    if (parts.size() != 1 || !(parts.get(0) instanceof UriResourceEntitySet)
        || ((UriResourceEntitySet) parts.get(0)).getKeyPredicates().isEmpty() == withKey)
      throw notImplemented("This resource path");
    return ((UriResourceEntitySet) parts.get(0)).getEntitySet();
  }

  /**
   * The key of the entity the path names: its columns and values.
   */
  private Map<ServiceModel.Column, Object> key(UriInfo uriInfo, ServiceModel.EntitySet set) throws ODataApplicationException
  {
    Map<ServiceModel.Column, Object> key = new LinkedHashMap<>();
    // The cast holds because entitySet already checked the first segment. The map keeps the
    // predicates' order for the WHERE clause.
    for (UriParameter parameter : ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates())
    {
      ServiceModel.Column column = set.getColumn(parameter.getName());
      key.put(column, value(column.type, parameter.getText(), column));
    }
    return key;
  }

  /**
   * The value of a URI literal of this type, as a JDBC parameter.
   */
  private Object value(EdmPrimitiveTypeKind kind, String literal, ServiceModel.Column column) throws ODataApplicationException
  {
    EdmPrimitiveType type = odata.createPrimitiveTypeInstance(kind);
    try
    {
      // fromUriLiteral removes the URI form of the literal, such as the quotes of 'abc'.
      // valueOfString then parses it with the column's length, precision and scale; filter
      // literals pass no column and so no facets. The result is in the type's default Java class,
      // which jdbc then converts.
      return jdbc(type.valueOfString(type.fromUriLiteral(literal), null, column == null ? null : column.maxLength,
          column == null ? null : column.precision, column == null ? null : column.scale, null, type.getDefaultType()), kind);
    }
    catch (EdmPrimitiveTypeException e)
    {
      // A literal that does not parse for its type is the client's error, so the answer is 400.
      throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
    }
  }

  /**
   * A value as JDBC takes it: a date, time of day or timestamp in place of a Calendar.
   */
  private static Object jdbc(Object value, EdmPrimitiveTypeKind kind)
  {
    // Only Calendar values are converted; numbers, strings, UUIDs and byte arrays pass through
    // unchanged.
    if (!(value instanceof Calendar))
      return value;
    Calendar c = (Calendar) value;
    if (kind == EdmPrimitiveTypeKind.Date)
      return java.sql.Date.valueOf(LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    if (kind == EdmPrimitiveTypeKind.TimeOfDay)
      return Time.valueOf(LocalTime.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    // Any other kind, such as DateTimeOffset, becomes a Timestamp of the same instant.
    return new Timestamp(c.getTimeInMillis());
  }

  private static String select(ServiceModel.EntitySet set)
  {
    StringBuilder sql = new StringBuilder("SELECT ");
    // The columns are listed in model order, and entity and read index the result set by that same
    // order.
    for (int i = 0; i < set.columns.size(); i++)
      sql.append(i == 0 ? "" : ", ").append(set.columns.get(i).sqlName);
    return sql.append(" FROM ").append(set.table).toString();
  }

  private static PreparedStatement prepare(Connection connection, String sql, List<Object> parameters) throws SQLException
  {
    PreparedStatement ps = connection.prepareStatement(sql);
    // JDBC numbers parameters from 1, so list element i binds to placeholder i + 1.
    for (int i = 0; i < parameters.size(); i++)
      ps.setObject(i + 1, parameters.get(i));
    return ps;
  }

  /**
   * Runs an UPDATE or DELETE of the entity with this key; the rows it changed.
   */
  private int write(String sql, List<Object> parameters, Map<ServiceModel.Column, Object> key) throws ODataApplicationException
  {
    return withConnection(connection -> {
      try (PreparedStatement ps = prepare(connection, sql + where(key, parameters), parameters))
      {
        // Callers use the update count to tell a missing entity (0) from one that was changed.
        return ps.executeUpdate();
      }
    });
  }

  private static String where(Map<ServiceModel.Column, Object> key, List<Object> parameters)
  {
    StringBuilder sql = new StringBuilder(" WHERE ");
    for (Map.Entry<ServiceModel.Column, Object> part : key.entrySet())
    {
      // 7 is the length of " WHERE ", so only the first condition goes without " AND ". Example:
      // key {A=1, B=2} gives " WHERE a = ? AND b = ?", using the columns' sqlName, and appends 1
      // and 2 to parameters.
      sql.append(sql.length() == 7 ? "" : " AND ").append(part.getKey().sqlName).append(" = ?");
      parameters.add(part.getValue());
    }
    return sql.toString();
  }

  /**
   * The entity with this key, or null.
   */
  private Entity find(EdmEntitySet edmSet, ServiceModel.EntitySet set, Map<ServiceModel.Column, Object> key) throws ODataApplicationException
  {
    // A new list each time, which where fills with the key values.
    List<Object> parameters = new ArrayList<>();
    return withConnection(connection -> {
      try (PreparedStatement ps = prepare(connection, select(set) + where(key, parameters), parameters);
          ResultSet rs = ps.executeQuery())
      {
        // Only the first row of the result is read.
        return rs.next() ? entity(rs, edmSet, set) : null;
      }
    });
  }

  /**
   * The entity of the current row, with its id (the entity set and key predicate).
   */
  private Entity entity(ResultSet rs, EdmEntitySet edmSet, ServiceModel.EntitySet set) throws SQLException, ODataApplicationException
  {
    Entity entity = new Entity();
    for (int i = 0; i < set.columns.size(); i++)
    {
      ServiceModel.Column column = set.columns.get(i);
      // Property names come from the model's name, while the SQL used sqlName. read gets column i
      // + 1 because select listed the columns in this order.
      entity.addProperty(new Property(null, column.name, ValueType.PRIMITIVE, read(rs, i + 1, column.type)));
    }
    try
    {
      // The id is the set name followed by the key predicate, built from the entity's own key
      // properties, for example People(5).
      entity.setId(URI.create(edmSet.getName() + "(" + odata.createUriHelper().buildKeyPredicate(edmSet.getEntityType(), entity) + ")"));
    }
    catch (ODataLibraryException e)
    {
      // The row came from the database, not from the client, so failing to build its id is
      // answered 500 rather than 400.
      throw new ODataApplicationException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
    }
    return entity;
  }

  /**
   * A column's value as the serializer takes it for the property's type; null for SQL NULL.
   */
  private static Object read(ResultSet rs, int i, EdmPrimitiveTypeKind kind) throws SQLException
  {
    Object value;
    switch (kind)
    {
    case Boolean:
      // The primitive getters return false or 0 for SQL NULL; the wasNull check at the end turns
      // those values back into null.
      value = rs.getBoolean(i);
      break;
    case Int16:
      value = rs.getShort(i);
      break;
    case Int32:
      value = rs.getInt(i);
      break;
    case Int64:
      value = rs.getLong(i);
      break;
    case Single:
      value = rs.getFloat(i);
      break;
    case Double:
      value = rs.getDouble(i);
      break;
    case Decimal:
      value = rs.getBigDecimal(i);
      break;
    case Date:
      value = rs.getDate(i);
      break;
    case TimeOfDay:
      value = rs.getTime(i);
      break;
    case DateTimeOffset:
      value = rs.getTimestamp(i);
      break;
    case Binary:
      value = rs.getBytes(i);
      break;
    case Guid:
      // A driver may return a UUID or some other object. Anything else is parsed from its text,
      // and text that is not a UUID throws IllegalArgumentException.
      value = rs.getObject(i);
      if (value != null && !(value instanceof UUID))
        value = UUID.fromString(value.toString());
      break;
    default:
      // String, and every kind not listed above, is read as text.
      value = rs.getString(i);
    }
    // wasNull reports on the last column read, which is column i, so the check must come right
    // after the getter.
    return rs.wasNull() ? null : value;
  }

  private void writeEntity(org.apache.olingo.server.api.ODataRequest request, ODataResponse response, EdmEntitySet edmSet, Entity entity,
      SelectOption select, ContentType format, HttpStatusCode status) throws ODataLibraryException
  {
    EdmEntityType type = edmSet.getEntityType();
    // Suffix.ENTITY marks the context URL as a single entity. After a create, select is null, so
    // every property is written.
    ContextURL context = ContextURL.with().serviceRoot(serviceRoot(request)).entitySet(edmSet)
        .selectList(odata.createUriHelper().buildContextURLSelectList(type, null, select)).suffix(Suffix.ENTITY).build();
    EntitySerializerOptions options = EntitySerializerOptions.with().contextURL(context).select(select).build();
    response.setContent(odata.createSerializer(format).entity(serviceMetadata, type, entity, options).getContent());
    response.setStatusCode(status.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
  }

  /**
   * The WHERE clause of $filter, its literals added to the parameters; empty without $filter.
   */
  private String filter(FilterOption option, ServiceModel.EntitySet set, List<Object> parameters) throws ODataApplicationException
  {
    // With no $filter the clause is empty, and the statements run over the whole table.
    if (option == null)
      return "";
    try
    {
      // The visitor returns the clause text and appends each literal to parameters as it meets it.
      // A 501 from the visitor passes through unchanged; only visit failures become 400.
      return " WHERE " + option.getExpression().accept(new SqlFilter(set, parameters));
    }
    catch (org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException e)
    {
      throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
    }
  }

  /**
   * The ORDER BY clause of $orderby (properties only); empty without $orderby.
   */
  private static String orderBy(OrderByOption option, ServiceModel.EntitySet set) throws ODataApplicationException
  {
    if (option == null)
      return "";
    StringBuilder sql = new StringBuilder(" ORDER BY ");
    for (OrderByItem item : option.getOrders())
    {
      Expression expression = item.getExpression();
      if (!(expression instanceof Member))
        throw notImplemented("This $orderby");
      // 10 is the length of " ORDER BY ". Example: $orderby=Name desc,Id gives " ORDER BY name
      // DESC, id ASC", using the columns' sqlName.
      sql.append(sql.length() == 10 ? "" : ", ").append(column((Member) expression, set).sqlName).append(item.isDescending() ? " DESC" : " ASC");
    }
    return sql.toString();
  }

  /**
   * The column of a member that is a property of the entity.
   */
  private static ServiceModel.Column column(Member member, ServiceModel.EntitySet set) throws ODataApplicationException
  {
    List<UriResource> parts = member.getResourcePath().getUriResourceParts();
    // Only a single primitive property segment maps to a column; navigation or complex paths give
    // 501.
    if (parts.size() != 1 || !(parts.get(0) instanceof UriResourcePrimitiveProperty))
      throw notImplemented("This property path");
    return set.getColumn(((UriResourcePrimitiveProperty) parts.get(0)).getProperty().getName());
  }

  /**
   * $filter as SQL: comparisons of properties and literals (eq, ne, gt, ge, lt, le; eq and ne
   * with null as IS NULL and IS NOT NULL) joined with and, or and not; each literal a parameter.
   */
  private final class SqlFilter implements ExpressionVisitor<String>
  {
    /**
     * Returned for a null literal in place of a placeholder, so that visitBinaryOperator can spot
     * a comparison with null and write IS or IS NOT.
     */
    private static final String NULL = "NULL";
    private final ServiceModel.EntitySet set;
    private final List<Object> parameters;

    SqlFilter(ServiceModel.EntitySet set, List<Object> parameters)
    {
      this.set = set;
      this.parameters = parameters;
    }

    @Override
    public String visitBinaryOperator(BinaryOperatorKind operator, String left, String right) throws ODataApplicationException
    {
      String sql;
      switch (operator)
      {
      case EQ:
        // Only the right operand is checked: Name eq null gives (name IS NULL), while Name eq 'x'
        // gives (name = ?).
        sql = NULL.equals(right) ? "IS" : "=";
        break;
      case NE:
        sql = NULL.equals(right) ? "IS NOT" : "<>";
        break;
      case GT:
        sql = ">";
        break;
      case GE:
        sql = ">=";
        break;
      case LT:
        sql = "<";
        break;
      case LE:
        sql = "<=";
        break;
      case AND:
        sql = "AND";
        break;
      case OR:
        sql = "OR";
        break;
      default:
        throw notImplemented("The operator " + operator);
      }
      // Every operation is wrapped in parentheses, so nesting keeps its meaning. Example: Age gt 3
      // and not (Name eq 'x') gives ((age > ?) AND (NOT (name = ?))), with parameters 3 and x
      // added in visiting order.
      return "(" + left + " " + sql + " " + right + ")";
    }

    @Override
    public String visitBinaryOperator(BinaryOperatorKind operator, String left, List<String> right) throws ODataApplicationException
    {
      // This list form belongs to the in operator, which is answered 501.
      throw notImplemented("The operator " + operator);
    }

    @Override
    public String visitUnaryOperator(UnaryOperatorKind operator, String operand) throws ODataApplicationException
    {
      if (operator != UnaryOperatorKind.NOT)
        throw notImplemented("The operator " + operator);
      return "(NOT " + operand + ")";
    }

    @Override
    public String visitLiteral(Literal literal) throws ODataApplicationException
    {
      // A null literal has no type and the text null; either way it becomes the NULL keyword and
      // adds no parameter.
      if (literal.getType() == null || "null".equals(literal.getText()))
        return NULL;
      // The literal's own type, not the column's, decides how it is parsed, and no column facets
      // apply.
      parameters.add(value(EdmPrimitiveTypeKind.valueOfFQN(literal.getType().getFullQualifiedName()), literal.getText(), null));
      return "?";
    }

    @Override
    public String visitMember(Member member) throws ODataApplicationException
    {
      return column(member, set).sqlName;
    }

    @Override
    public String visitMethodCall(MethodKind method, List<String> parameters) throws ODataApplicationException
    {
      // Functions such as contains or startswith are answered 501.
      throw notImplemented("The function " + method);
    }

    @Override
    public String visitLambdaExpression(String function, String variable, Expression expression) throws ODataApplicationException
    {
      throw notImplemented("A lambda expression");
    }

    @Override
    public String visitAlias(String alias) throws ODataApplicationException
    {
      throw notImplemented("An alias");
    }

    @Override
    public String visitTypeLiteral(EdmType type) throws ODataApplicationException
    {
      throw notImplemented("A type literal");
    }

    @Override
    public String visitLambdaReference(String variable) throws ODataApplicationException
    {
      throw notImplemented("A lambda reference");
    }

    @Override
    public String visitEnum(EdmEnumType type, List<String> values) throws ODataApplicationException
    {
      throw notImplemented("An enumeration");
    }
  }

  private static ODataApplicationException notImplemented(String what)
  {
    // 501 tells the client that the request is OData the service does not serve, not that it is
    // malformed.
    return new ODataApplicationException(what + " is not supported.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
  }

  private static ODataApplicationException notFound()
  {
    // 404, used when a key or a changed-row count finds no entity.
    return new ODataApplicationException("No entity has this key.", HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ROOT);
  }

  /**
   * Work on the session's connection.
   */
  private interface ConnectionWork<T>
  {
    /**
     * Unlike the java.util.function types, run may throw SQLException, which withConnection then
     * turns into a 400 answer.
     */
    T run(Connection connection) throws SQLException, ODataApplicationException;
  }

  /**
   * Runs the work on the session's connection: the time it takes counts as the request's wait
   * time, and an SQLException is answered as failed.
   */
  private <T> T withConnection(ConnectionWork<T> work) throws ODataApplicationException
  {
    // DateFormats.currentTimeMillis is read as a field before and after the work. The difference,
    // in milliseconds, goes to waitTime in the finally block, so failed statements count too.
    long start = DateFormats.currentTimeMillis;
    try
    {
      // An ODataApplicationException from the work passes through unchanged. A ServiceException
      // from opening the connection is not caught here either.
      return work.run(odRequest.getConnection());
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
    finally
    {
      odRequest.waitTime += DateFormats.currentTimeMillis - start;
    }
  }

  private static ODataApplicationException failed(SQLException e)
  {
    // The database's message goes to the client with 400, whatever caused the SQLException.
    return new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
  }
}
