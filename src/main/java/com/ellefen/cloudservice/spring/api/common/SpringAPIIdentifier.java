/*
 * Maps the first URI segment, lowercased, to a numeric resource identifier. "_datasources" is the
 * only registered segment; any other segment, or a null array, yields null.
 */
package com.ellefen.cloudservice.spring.api.common;

import java.util.HashMap;
import java.util.Map;

public class SpringAPIIdentifier {
	
	private static Map<String, Integer> springAPIResourceMap = new HashMap<String, Integer>();
	
	static {
		springAPIResourceMap.put("_datasources", 999999);
	}
	
	private SpringAPIIdentifier() {
		super();
	}
	
	public static Integer getIdentifier(String[] uriParts) {
		if (uriParts == null) {
			return null;
		}
		
		return springAPIResourceMap.get(uriParts[0].toLowerCase());
	}
	

}
