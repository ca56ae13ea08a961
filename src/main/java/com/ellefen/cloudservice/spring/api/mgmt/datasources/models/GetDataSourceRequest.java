/*
 * Carries the query parameters for listing data sources and is filled by property name from a
 * request map; type starts as all, and the type and isodata setters lower-case their input and
 * pass null through.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.models;

public class GetDataSourceRequest {
	private String type;
	private String isodata;
	private Long member;
	private String user;

	public GetDataSourceRequest() {
		this.type = "all";
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = (type != null) ? type.toLowerCase() : type;
	}

	public String getIsodata() {
		return isodata;
	}

	public void setIsodata(String isodata) {
		this.isodata = (isodata != null) ? isodata.toLowerCase() : isodata;
	}

	public Long getMember() {
		return member;
	}

	public void setMember(Long member) {
		this.member = member;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
