package com.ellefen.cloudservice.data.json;

import java.util.List;

import org.apache.http.Header;

/**
 * Fields bound straight from JSON. payload is an Object, so it accepts any JSON value.
 */
public class OPHttpRequest
{
	public int method;

	public String url;

	public String authType;

	public String authUser;

	public String authPassword;

	public List<Header> headers;

	public Object payload;
	
}
