/*
 * A request that carries only the base request fields and adds none of its own.
 */
package com.ellefen.cloudservice.api.persist.json;

public class RequestCancelQuery extends RequestAbstract
{
}
