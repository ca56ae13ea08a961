/*
 * Plain holder for a list of tenant IDs, read and written only through its getter and setter.
 */
package com.ellefen.cloudservice.api.admin.users.json;

import java.util.List;

public class TenantsAdministered {
	
	List<Long> tenantsAdministered;

	public List<Long> getTenantsAdministered() {
		return tenantsAdministered;
	}

	public void setTenantsAdministered(List<Long> tenantsAdministered) {
		this.tenantsAdministered = tenantsAdministered;
	}
	
}
