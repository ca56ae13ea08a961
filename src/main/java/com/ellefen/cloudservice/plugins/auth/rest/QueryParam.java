/*
 * One query parameter of a REST definition, added to the URL with ${user} and ${password} replaced
 * in its value.
 */
package com.ellefen.cloudservice.plugins.auth.rest;

/**
 * A query parameter that the REST call adds to the URL (QueryParams: QueryParameter, Value).
 */
public class QueryParam {

    public String name;
    public String value;
}
