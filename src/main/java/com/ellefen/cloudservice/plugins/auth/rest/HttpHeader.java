/*
 * One request header of a REST definition, sent with ${user} and ${password} replaced in its
 * value.
 */
package com.ellefen.cloudservice.plugins.auth.rest;

/**
 * A header that the REST call sends (HTTPHeaders: Header, Value).
 */
public class HttpHeader {

    public String name;
    public String value;
}
