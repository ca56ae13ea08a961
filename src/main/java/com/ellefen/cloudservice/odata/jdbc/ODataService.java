/*
 * Exposes a ServiceModel to Olingo as CSDL metadata: one schema in ServiceModel.NAMESPACE holding
 * one entity type per entity set and a single container listing those sets.
 * forModel(model).create(ctxt) logs the set count at fine level and wraps the model; Olingo then
 * calls getSchemas, getEntityContainer, getEntityType or getEntitySet as it needs them. Every call
 * builds new CSDL objects from the model and caches nothing, so the model is the only state and
 * must not change while the service is in use.
 */
package com.ellefen.cloudservice.odata.jdbc;

import com.ellefen.cloudservice.odata.model.ServiceModel;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;

/**
 * The OData service of a session: the CSDL provider that Olingo asks for the entity types, entity
 * sets and container of the session's model (ServiceModel). JdbcServlet builds it once for each
 * session: ODataService.forModel(model).create(context).
 */
public class ODataService extends CsdlAbstractEdmProvider
{
  /**
   * Every container lookup compares against this name, so a name with another namespace or
   * container name finds nothing.
   */
  private static final FullQualifiedName CONTAINER = new FullQualifiedName(ServiceModel.NAMESPACE, ServiceModel.CONTAINER);

  private final ServiceModel model;

  private ODataService(ServiceModel model)
  {
    this.model = model;
  }

  /**
   * Makes the service of a model.
   */
  public static class Builder
  {
    private final ServiceModel model;

    Builder(ServiceModel model)
    {
      this.model = model;
    }

    public ODataService create(ThreadLocalContext ctxt)
    {
      // The message is only assembled when fine logging is on.
      if (ctxt.isFine())
      {
        ctxt.beginMessage("OData service created");
        ctxt.appendField("entitySets", model.getEntitySets().size());
        ctxt.logFine();
      }
      return new ODataService(model);
    }
  }

  public static Builder forModel(ServiceModel model)
  {
    return new Builder(model);
  }

  public ServiceModel getModel()
  {
    return model;
  }

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name)
  {
    // A type of another namespace is not looked up at all; returning null tells Olingo the type is
    // unknown.
    ServiceModel.EntitySet set = ServiceModel.NAMESPACE.equals(name.getNamespace()) ? model.getEntitySetOfType(name.getName()) : null;
    return set == null ? null : entityType(set);
  }

  private static CsdlEntityType entityType(ServiceModel.EntitySet set)
  {
    List<CsdlProperty> properties = new ArrayList<>();
    for (ServiceModel.Column column : set.columns)
    {
      // maxLength, precision and scale stay null unless ServiceModel.readColumns set them for the
      // column's type.
      properties.add(new CsdlProperty().setName(column.name).setType(column.type.getFullQualifiedName()).setNullable(column.nullable)
          .setMaxLength(column.maxLength).setPrecision(column.precision).setScale(column.scale));
    }
    List<CsdlPropertyRef> keys = new ArrayList<>();
    // Key order follows set.keys, which readColumns sorts by key position.
    for (ServiceModel.Column column : set.keys)
      keys.add(new CsdlPropertyRef().setName(column.name));
    return new CsdlEntityType().setName(set.typeName).setProperties(properties).setKey(keys);
  }

  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name)
  {
    ServiceModel.EntitySet set = CONTAINER.equals(container) ? model.getEntitySet(name) : null;
    if (set == null)
      return null;
    // The type reference is built from NAMESPACE and typeName, the same pair getEntityType
    // resolves, so every set's type can be found.
    return new CsdlEntitySet().setName(set.name).setType(new FullQualifiedName(ServiceModel.NAMESPACE, set.typeName));
  }

  @Override
  public CsdlEntityContainer getEntityContainer()
  {
    List<CsdlEntitySet> sets = new ArrayList<>();
    // Going through getEntitySet keeps the container and single-set lookups identical; set.name is
    // a key of the model, so no null is added.
    for (ServiceModel.EntitySet set : model.getEntitySets())
      sets.add(getEntitySet(CONTAINER, set.name));
    return new CsdlEntityContainer().setName(ServiceModel.CONTAINER).setEntitySets(sets);
  }

  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name)
  {
    // A null name asks for the default container, which is the only one there is.
    if (name == null || CONTAINER.equals(name))
      return new CsdlEntityContainerInfo().setContainerName(CONTAINER);
    return null;
  }

  @Override
  public List<CsdlSchema> getSchemas()
  {
    List<CsdlEntityType> types = new ArrayList<>();
    for (ServiceModel.EntitySet set : model.getEntitySets())
      types.add(entityType(set));
    // The container is rebuilt here rather than shared, like every other CSDL object this class
    // returns.
    CsdlSchema schema = new CsdlSchema().setNamespace(ServiceModel.NAMESPACE).setEntityTypes(types).setEntityContainer(getEntityContainer());
    return Collections.singletonList(schema);
  }
}
