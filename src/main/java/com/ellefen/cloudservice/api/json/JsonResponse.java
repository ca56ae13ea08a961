/*
 * A plain bean with a single driverClassName property, read and written through its getter and
 * setter.
 */
package com.ellefen.cloudservice.api.json;

/**
 * The JSON answer of a public API web operation: getDriverClassName's driverClassName.
 */
public class JsonResponse
{
	private String driverClassName;

	public String getDriverClassName ()
	{
		return driverClassName;
	}

	public void setDriverClassName (String pDriverClassName)
	{
		driverClassName = pDriverClassName;
	}
}
