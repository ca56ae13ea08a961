/*
 * Package-private like SharedFilter; only this package's listing code can use it.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.services;

/**
 * The type filter of the listing: every data source, simple ones or groups.
 */
enum TypeFilter {
	ALL, SIMPLE, GROUP
}
