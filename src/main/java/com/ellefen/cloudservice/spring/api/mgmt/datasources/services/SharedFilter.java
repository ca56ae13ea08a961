/*
 * Package-private, so only the data source services of this package can name these values.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.services;

/**
 * The isodata filter of the listing: every data source, those with an OData model (groups always
 * have one), or those without.
 */
enum SharedFilter {
	ALL, WITH, WITHOUT
}
