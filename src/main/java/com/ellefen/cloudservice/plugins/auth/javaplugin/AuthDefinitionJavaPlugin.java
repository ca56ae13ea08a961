/*
 * Holds an authentication definition whose configuration JSON names a Java class and an optional
 * attributes object, and writes that configuration back out as JSON. init parses the content into
 * className and attributes, and turns any parse or type failure into a context error. destroy
 * calls the javaPlugin field only when it is set, and absorbs anything that call throws. toString
 * borrows an ObjectMapper from the environment's pool, writes a two-key map with it, and hands the
 * mapper back in a finally block.
 */
package com.ellefen.cloudservice.plugins.auth.javaplugin;

import com.ellefen.cloudservice.plugins.auth.hdp.AuthDefinition;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonSupport;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;

public class AuthDefinitionJavaPlugin extends AuthDefinition {

  /**
   * JSON key that init reads for the class name; toString(ObjectMapper) writes the key "ClassName"
   * instead.
   */
  public static final String ClassName = "className";
  public static final String Attributes = "attributes";

  public String className;
  /**
   * Stays null when the configuration has no attributes key, so any reader of this field must
   * accept null.
   */
  public HashMap<String, Object> attributes = null;
  
  JavaAuthPluginInterface javaPlugin;
  
  public AuthDefinitionJavaPlugin() {
}
  
  @Override
  public void init(ObjectMapper mapper, String content, ThreadLocalContext threadLocalContext) throws ServiceException {
    try {
      // The parser is created from a factory bound to the mapper, so readTree can use the mapper
      // as its codec; the content is encoded as UTF-8 first.
      JsonParser parser = new JsonFactory(mapper).createParser(new ByteArrayInputStream(content.getBytes("UTF-8")));
      ObjectNode root = (ObjectNode) parser.getCodec().readTree(parser);
      // root.get returns null when className is absent, so asText then throws and control passes
      // to the catch below; a root that is not an object fails the cast the same way.
      className = root.get(ClassName).asText();
      
      JsonNode attributesNode = root.get(Attributes);
      if (attributesNode == null) {
        attributes = null;
      } else {
        // An attributes value that is an array or a scalar is rejected here; the catch below also
        // catches this exception and wraps it again.
        if (!attributesNode.isObject()) {
          throw new ServiceException("Attributes is not a JSON object node", "HY000", 0, 0);
        }
        // Jackson turns the nested JSON into plain maps, lists, strings and numbers, the map type
        // that JavaAuthPluginInterface.init takes.
        attributes = mapper.convertValue(attributesNode, HashMap.class);
      }
    } catch (Exception e) {
      threadLocalContext.beginMessage("AuthDefinition.init()");
      threadLocalContext.logInfoException(e);
      // Every failure, of any type, reaches the caller under one error code, with the original
      // exception as its cause.
      throw threadLocalContext.createError(222206058, e);
    }
  }
  
  @Override
  public void destroy(ThreadLocalContext threadLocalContext) {
    // Anything the plugin throws, including Errors, becomes a context error that is created but
    // not thrown, so destroy never passes a failure on.
    if (javaPlugin != null) {
      try {
        javaPlugin.destroy();
      } catch (final Exception e) {
        threadLocalContext.createError(222206058, e);
      } catch (final Throwable t) {
        threadLocalContext.createError(222206058, new Exception("AuthDefinitionJavaPlugin.destroy()", t));
      }
    }
  }

  /**
   * Builds comma-separated "key": value pairs without enclosing braces, in the map's iteration
   * order. Each value is turned to text with toString and then escaped.
   */
  static StringBuilder toString(HashMap<String, Object> map) {
    if (map == null) {
      return nullStringBuilder;
    }

    // flag records that one pair is already written, so a comma goes only between pairs and never
    // before the first.
    boolean flag = false;
    final StringBuilder builder = new StringBuilder(512);
    for (final Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
      if (flag) {
        builder.append(',');
      } else {
        flag = true;
      }
      final String key = iterator.next();
      final Object value = map.get(key);
      builder.append('\"').append(key).append("\": ").append(JsonSupport.escapeJson(value.toString()));
    }
    return builder;
  }

  public String toString(ObjectMapper objectMapper) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    // The output keys are capitalized, unlike the lower-case keys that init reads.
    map.put("ClassName", className);
    map.put("Attributes", attributes);
    try {
      return objectMapper.writeValueAsString(map);
    } catch (JsonProcessingException e) {
      // A serialization failure returns the exception's text in place of JSON instead of throwing.
      return e.toString();
    }
  }
  
  @Override
  public String toString() {
    final ThreadLocalContext threadLocalContext = Environment.getThreadLocalContext();
    try {
      // The finally block below pairs every acquire with a release, so the pooled mapper goes back
      // even when serialization throws.
      final ObjectMapper objectMapper = threadLocalContext.environment.mapperPool.acquireMapper(threadLocalContext.runtime);
      try {
        return toString(objectMapper);
      } finally {
        try {
          threadLocalContext.environment.mapperPool.releaseMapper(objectMapper, threadLocalContext.runtime);
        } catch (final ServiceException e2) {
          threadLocalContext.beginMessage("AuthDefinitionJavaPlugin.toString()");
          threadLocalContext.appendException("exception", e2);
          threadLocalContext.logWarning();
        }
      }
    } catch (final ServiceException e) {
      // Reached when the mapper cannot be acquired; the exception's text is returned in place of
      // JSON.
      return e.toString();
    }
  }

}
