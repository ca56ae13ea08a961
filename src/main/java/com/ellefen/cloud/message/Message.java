/*
 * Holds a message type and an ordered list of elements, and defines the constants shared around
 * it: codec ids and names, header and parameter names, request paths, SQLSTATE values and message
 * type codes. writeTo sends the type as one byte, then each element in the order it was added,
 * then the END marker. Type names come from a 256-slot table filled once in a static block.
 * getMessageTypeName and describe turn a type code into text.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.util.ArrayList;

public class Message {

	// Message version.
	public static final int MESSAGE_VERSION = 13;
	public static final int PROTOCOL_REVISION = 9;

	// Compression constants.
	public static final int CODEC_NONE = 0;
	/**
	 * Codec ids match the CODEC_NAME_ strings below by name: 1 with deflate, 2 with gzip, and 0
	 * for no compression.
	 */
	public static final int CODEC_ID_DEFLATE = 1;
	public static final int CODEC_ID_GZIP = 2;

	// Compression names.
	public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	public static final String CODEC_NAME_DEFLATE = "deflate";
	public static final String CODEC_NAME_GZIP = "gzip";

	// HTTP header names.
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_SESSION_TOKEN = "X-DataDirect-SessionToken";
	public static final String HEADER_EASYL_AUTH_TOKEN = "X-DataDirect-Easyl-AuthToken";
	public static final String HEADER_CLOUD_AUTH_TOKEN = "X-DataDirect-Cloud-AuthToken";
	public static final String HEADER_CLOUD_AUTH_USER = "X-DataDirect-Cloud-AuthUser";
	public static final String PARAM_AUTH_OPTIONS = "authOptions";
	public static final String HEADER_AUTH_SERVICE = "X-DataDirect-AuthService";
	public static final String HEADER_OPAS_HOST_ID = "X-DataDirect-OPAS-Hostid";
	public static final String HEADER_CONNECTOR_VERSION = "X-DataDirect-Connector-Version";

	public static final String PARAM_HOST = "host";
	public static final String PARAM_OP_HOST_INFO = "OPHostInfo";
	public static final String PARAM_VERSION = "Version";
	public static final String PARAM_DEVICE_DESCRIPTION = "deviceDescription";
	public static final String PARAM_DEVICE_NAME = "deviceName";
	public static final String PARAM_LABEL = "label";

	public static final String HEADER_TRACE_ID = "Trace-ID";

	// Log entry parameters.
	public static final String LOG_TRACE_ID = "TRACEID";
	public static final String LOG_LOGGER_NAME = "LOGGERNAME";

	public static final int DEFAULT_CHUNK_SIZE = 64;

	// Request constants.
	public static final String PATH_CLEAR = "/clear";
	public static final String PARAM_CLEAR_RESULTS = "clearResults";
	public static final String PATH_CANCEL = "/cancel";
	public static final String PATH_UPLOAD = "/upload";
	public static final String PATH_LOGOUT = "/logout";
	public static final String PATH_LOGIN = "/login";
	public static final String PATH_EXECUTE = "/execute";
	public static final String PATH_CONTINUE = "/continue";
	public static final String PATH_TRANSACTION = "/transaction";
	public static final String PATH_REMOVE_SESSION = "/removesession";
	public static final String PATH_AUTH = "/auth";
	public static final String PATH_DEVICES = "/devices/";

	public static final String PATH_VERSION_INFO = "/versioninfo";
	public static final String PATH_ATTRIBUTE = "/attribute";

	/**
	 * Five-character SQLSTATE codes, whose first two characters give the class, such as 08 for
	 * connection errors, 22 for data errors and 28 for authorization.
	 */
	public static final String SQLSTATE_COMM_LINK_FAILURE = "08S01";
	public static final String SQLSTATE_GENERAL_ERROR = "HY000";
	public static final String SQLSTATE_TIMEOUT = "HYT00";
	public static final String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";
	public static final String SQLSTATE_INVALID_AUTH = "28000";
	public static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
	public static final String SQLSTATE_SERVER_REJECTED = "08004";
	public static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
	public static final String SQLSTATE_STRING_TRUNCATION = "22001";
	public static final String SQLSTATE_WARNING = "01000";

	// Request URL parameter names.
	public static final String PARAM_STMT_ID = "stmt_id";
	public static final String PARAM_EXEC_ID = "exec_id";
	public static final String PARAM_STREAM_ID = "stream_id";
	public static final String PARAM_SEQ_ID = "seq_id";
	public static final String PARAM_MORE = "more";

	/**
	 * Public and mutable, and setMessageType changes it too; writeTo sends whatever value it holds
	 * at the moment it is called.
	 */
	public int messageType;

	/**
	 * Elements in the order addPart received them; writeTo sends them in this order, and getPart
	 * indexes into it, throwing IndexOutOfBoundsException for an index outside 0 to getPartCount()
	 * - 1.
	 */
	final ArrayList<MessageElement> parts = new ArrayList<MessageElement>();

	// Message types.
	public static final int TYPE_LOGIN_REQUEST = 1;
	/**
	 * Each response code is its request code plus 128, the high bit of a byte, so 1 pairs with
	 * 129; 130, the pair of the execute request, is the error response.
	 */
	public static final int TYPE_LOGIN_RESPONSE = 129;
	public static final int TYPE_EXECUTE_REQUEST = 2;
	public static final int TYPE_ERROR_RESPONSE = 130;
	public static final int TYPE_CONTINUE_REQUEST = 3;
	public static final int TYPE_CONTINUE_RESPONSE = 131;
	public static final int TYPE_LOGOUT_REQUEST = 4;
	public static final int TYPE_LOGOUT_RESPONSE = 132;
	public static final int TYPE_CLEAR_RESULTS_REQUEST = 5;
	public static final int TYPE_CLEAR_RESULTS_RESPONSE = 133;
	public static final int TYPE_REMOVE_SESSION_REQUEST = 6;
	public static final int TYPE_REMOVE_SESSION_RESPONSE = 134;

	/**
	 * Sizes the name table so that every one-byte type code has a slot.
	 */
	public static final int MAX_MESSAGE_TYPES = 256;

	/**
	 * Slots the static block does not set stay null, and getMessageTypeName reports those as
	 * Unknown Message.
	 */
	private static final String[] MESSAGE_TYPE_NAMES = new String[MAX_MESSAGE_TYPES];
	static {
		MESSAGE_TYPE_NAMES[TYPE_LOGIN_REQUEST] = "Login Request";
		MESSAGE_TYPE_NAMES[TYPE_LOGIN_RESPONSE] = "Login Response";
		MESSAGE_TYPE_NAMES[TYPE_EXECUTE_REQUEST] = "Execute Request";
		MESSAGE_TYPE_NAMES[TYPE_ERROR_RESPONSE] = "Error Response";
		MESSAGE_TYPE_NAMES[TYPE_CONTINUE_REQUEST] = "Continue Request";
		MESSAGE_TYPE_NAMES[TYPE_CONTINUE_RESPONSE] = "Continue Response";
		MESSAGE_TYPE_NAMES[TYPE_LOGOUT_REQUEST] = "Logout Request";
		MESSAGE_TYPE_NAMES[TYPE_LOGOUT_RESPONSE] = "Logout Response";
		MESSAGE_TYPE_NAMES[TYPE_CLEAR_RESULTS_REQUEST] = "Clear Results Request";
		MESSAGE_TYPE_NAMES[TYPE_CLEAR_RESULTS_RESPONSE] = "Clear Results Response";
		MESSAGE_TYPE_NAMES[TYPE_REMOVE_SESSION_REQUEST] = "Remove Session Request";
		MESSAGE_TYPE_NAMES[TYPE_REMOVE_SESSION_RESPONSE] = "Remove Session Response";
	}

	/** Prefix for common connection properties. **/
	public static final String COMMON_PROPERTY_PREFIX = "datadirect.jdbc.ddhybrid.onpremise.common";

	public static final String PROPERTY_PREFIX = "datadirect.jdbc.ddhybrid.onpremise.";

	public Message(int messageType) {
		this.messageType = messageType;
	}

	protected void writeTo(MessageOutput output) throws IOException {
		// writeIntValue sends only the low byte, so a type must lie in 0 to 255, which every TYPE_
		// code here does.
		output.writeIntValue(messageType);
		// Each element writes its own code and body, and nothing ahead of the elements says how
		// many follow, so the END byte written after this loop is what closes the message.
		for (int i = 0; i < parts.size(); i++) {
			parts.get(i).writeTo(output);
		}
		// Write message end marker.
		output.writeIntValue(MessageElement.END);
	}

	public void addPart(MessageElement part) {
		// Neither nulls nor duplicates are checked: an element added twice is written twice, and a
		// null part would make writeTo fail with a NullPointerException.
		parts.add(part);
	}

	public int getPartCount() {
		return parts.size();
	}

	public MessageElement getPart(int index) {
		return parts.get(index);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * Appends a description of the message to the given builder.
	 *
	 * @param buff
	 *            the StringBuilder to which the value is appended
	 */
	public void describe(StringBuilder buff) {
		// Appends the name rather than the number, so an unlisted type shows only as Unknown
		// Message.
		buff.append("messageType: ");
		buff.append(getMessageTypeName(messageType));
	}

	/**
	 * Return the name of the specified message type.
	 *
	 * @param type
	 *            request or response type
	 * @return name of the type or "Unknown Message"
	 */
	public static String getMessageTypeName(int type) {
		// Out-of-range codes fold to slot 0, which the static block never fills, so 300 and -1
		// both end as Unknown Message.
		if ((type < 0) || (type >= MAX_MESSAGE_TYPES)) {
			type = 0;
		}
		String name = MESSAGE_TYPE_NAMES[type];
		if (name == null) {
			name = "Unknown Message";
		}
		return name;
	} // getMessageTypeName(int)
}
