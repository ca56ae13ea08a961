/*
 * Holds one data source entry for JSON replies, with Jackson annotations deciding which fields
 * appear. Plain setters fill it field by field, and nothing is checked or derived here.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DataSource {
	private long id;
	private String name;
	private int dataStore;
	private boolean isGroup;
	private String description;
	/**
	 * NON_DEFAULT leaves the sharing flags out of the JSON while they are false, so a reply shows
	 * only a flag that is true.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean sharedWithAnotherUser;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean sharedByAnotherUser;
	/**
	 * The OData fields appear in the JSON only once they are set; an entry with no OData details
	 * keeps them null, and they are left out.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String odataVersion;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String odataAccessUri;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDataStore() {
		return dataStore;
	}

	public void setDataStore(int dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * Jackson would name this boolean getter's property group, after the is prefix; the annotation
	 * keeps the key isGroup, which setIsGroup also matches.
	 */
	@JsonProperty("isGroup")
	public boolean isGroup() {
		return isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getOdataVersion() {
		return this.odataVersion;
	}

	public void setOdataVersion(String odataVersion) {
		this.odataVersion = odataVersion;
	}

	public String getOdataAccessUri() {
		return this.odataAccessUri;
	}

	public void setOdataAccessUri(String odataAccessUri) {
		this.odataAccessUri = odataAccessUri;
	}

	public boolean isSharedWithAnotherUser() {
		return this.sharedWithAnotherUser;
	}

	public void setSharedWithAnotherUser(boolean sharedWithAnotherUser) {
		this.sharedWithAnotherUser = sharedWithAnotherUser;
	}
	public boolean isSharedByAnotherUser() {
		return this.sharedByAnotherUser;
	}

	public void setSharedByAnotherUser(boolean sharedByAnotherUser) {
		this.sharedByAnotherUser = sharedByAnotherUser;
	}
}
