/*
 * Turns a raw parameter map into a GetDataSourceRequest and refuses bad input by throwing an
 * APIException with status 400 and one shared error code, with the offending key or values as its
 * message. prepareRequestModel first checks each name against the allowed list and copies its
 * value into the bean. validate then normalises type and isodata and checks how they combine with
 * member. toBoolean is static, and the data source service also calls it to read isodata.
 */
package com.ellefen.cloudservice.spring.api.mgmt.datasources.models;

import com.ellefen.cloudservice.api.APIServlet;
import com.ellefen.cloudservice.spring.api.common.APIException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;

@Component
public class GetDataSourceRequestValidator {
	/**
	 * Unique marker that toBoolean returns for a word it does not know; it is compared by
	 * identity, so it is never mistaken for null (absent) or a Boolean.
	 */
	private static final Object badBoolean = new Object();
	/**
	 * Keys are lower-cased before lookup, so only lower-case entries here can match.
	 */
	List<String> validParamsList = Arrays.asList(APIServlet.PARAMETER_USER_OR_MEMBER_OR_TYPE_OR_ODATA);
	private static Map<String, Boolean> mapToBoolean = new HashMap<String, Boolean>();

	public GetDataSourceRequestValidator() {

	}

	static {
		mapToBoolean.put("true", Boolean.TRUE);
		mapToBoolean.put("t", Boolean.TRUE);
		mapToBoolean.put("yes", Boolean.TRUE);
		mapToBoolean.put("y", Boolean.TRUE);
		mapToBoolean.put("1", Boolean.TRUE);
		mapToBoolean.put("false", Boolean.FALSE);
		mapToBoolean.put("f", Boolean.FALSE);
		mapToBoolean.put("no", Boolean.FALSE);
		mapToBoolean.put("n", Boolean.FALSE);
		mapToBoolean.put("0", Boolean.FALSE);
	}

	/**
	 * Reports at most one error and otherwise returns the request built from the map. Examples:
	 * type group with member 5 gives 5 & group; type simple with member 3 and isodata yes gives 3
	 * & true; member 0 gives 0<=0; type group with isodata no gives group & false; type other
	 * gives other; isodata maybe gives maybe.
	 */
	public GetDataSourceRequest validate(Map<String, Object> map) throws APIException, ServletException {
		String badParam = null;
		String ghKey = null;
		String type;
		Object isodata;
		Long member;
		GetDataSourceRequest req = prepareRequestModel(map);
		type = toTypes(req.getType());
		isodata = toBoolean(req.getIsodata());
		String groupKey = "group";
		String simple = "simple";

		if ("all".equals(type) || groupKey.equals(type) || simple.equals(type)) {
			// An isodata that is no boolean word is refused; with isodata absent or a boolean the
			// combination checks run.
			if (isodata == badBoolean) {
				ghKey = req.getIsodata();
			} else if ((member = req.getMember()) != null) {
				if (groupKey.equals(type)) {
					badParam = member + " & " + type;
				} else if (isodata != null) {
					badParam = member + " & " + isodata;
				} else if (member <= 0) {
					badParam = member + "<=0";
				}
			} else if (groupKey.equals(type)) {
				if (isodata == Boolean.FALSE) {
					badParam = type + " & " + isodata;
				}
			}
		} else {
			badParam = type;
		}

		if (ghKey != null)
			throwBadRequestAPIException(222206910, ghKey);
		if (badParam != null)
			throwBadRequestAPIException(222206910, badParam);

		return req;
	}



	/**
	 * Each key is lower-cased and used as the property name, so Member fills member; the first
	 * name not in validParamsList stops the loop with a 400. BeanWrapper converts each value to
	 * the setter's type, such as a string to Long for member.
	 */
	private GetDataSourceRequest prepareRequestModel(Map<String, Object> map) throws APIException, ServletException {
		BeanWrapper bean = new BeanWrapperImpl(GetDataSourceRequest.class);
		Set<String> set = map.keySet();
		Iterator<String> itr = set.iterator();

		while (itr.hasNext()) {
			String name = itr.next();
			String key = name.toLowerCase();
			if (!validParamsList.contains(key))
				throwBadRequestAPIException(222206910, key);
			bean.setPropertyValue(key, map.get(name));
		}

		return (GetDataSourceRequest) bean.getWrappedInstance();
	}


	private void throwBadRequestAPIException(int errorcode, String errorMessage) throws APIException, ServletException {
		throw new APIException(HttpServletResponse.SC_BAD_REQUEST, errorcode, errorMessage);
	}


	/**
	 * Null or empty gives null, a known word in any case gives its Boolean (YES gives TRUE, 0
	 * gives FALSE), and anything else gives badBoolean.
	 */
	public static Object toBoolean(final String isodata) {
		Object ret;
		if (isodata == null || isodata.length() == 0) {
			ret = null;
		} else if ((ret = mapToBoolean.get(isodata.toLowerCase())) == null) {
			ret = badBoolean;
		}
		return ret;
	}


	/**
	 * Only the checks in validate see this value; an empty type stays empty in the request itself.
	 */
	private String toTypes(final String type) {
		return (type == null || type.length() == 0) ? "all" : type.toLowerCase();
	}

}
