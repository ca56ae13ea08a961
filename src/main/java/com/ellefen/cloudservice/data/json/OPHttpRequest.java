/*
 * A JSON request for an outgoing HTTP call: method code, URL, authentication settings, headers and
 * an untyped payload. The nested JsonHeader lets Jackson build the HttpClient Header values from
 * name/value objects.
 */
package com.ellefen.cloudservice.data.json;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class OPHttpRequest
{
	public int method;

	public String url;

	public String authType;

	public String authUser;

	public String authPassword;

	/**
	 * Header is an interface, so Jackson cannot create it. contentAs makes each list element a
	 * JsonHeader.
	 */
	@JsonDeserialize(contentAs = JsonHeader.class)
	public List<Header> headers;

	/**
	 * Declared as Object, so Jackson fills it with maps, lists, strings, numbers or booleans, as
	 * the JSON gives them.
	 */
	public Object payload;
	
	/**
	 * A header as JSON gives it: {"name": ..., "value": ...}.
	 */
	public static class JsonHeader extends BasicHeader
	{
		/**
		 * The annotations map the JSON name and value properties onto the constructor, since
		 * BasicHeader has no setters.
		 */
		@JsonCreator
		public JsonHeader(@JsonProperty("name") String name, @JsonProperty("value") String value)
		{
			super(name, value);
		}
	}
}
