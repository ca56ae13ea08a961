/*
 * Base type for the elements that a message is built from. Each element keeps a one-byte code,
 * fixed when it is constructed, that tells a reader what follows. Subclasses supply readFrom and
 * writeTo for their own body, and Attribute shows writeTo sending the code before that body. A
 * static 256-slot table maps codes to names for writeLog, getCodeName falls back to hex for codes
 * without a name, and describeMode turns the MODE_ values into text.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;

/**
 *
 * Top-level message elements.
 *
 */
public abstract class MessageElement {
	
	/**
	 * Codes must fit in one byte because Attribute writes its code with writeIntValue; the values
	 * are not contiguous, and gaps such as 4, 9 and 14 have no name.
	 */
	public static final int SESSION_TOKEN = 1;
	public static final int LOGOUT = 2;
	public static final int DB_INFO = 3;
	public static final int ERROR = 5;
	public static final int WARNING = 6;
	public static final int ROW = 7;
	public static final int RESULT_SET_END = 8;
	public static final int RESULT_SET = 10;
	public static final int ROW_COUNT = 11;
	public static final int CONTINUATION = 12;
	public static final int EXECUTE = 13;
	public static final int RESULT_SET_MORE = 15;
	public static final int LOGIN = 16;

	public static final int DBMD_TABLES = 17;
	public static final int DBMD_COLUMNS = 18;
	public static final int DBMD_TYPE_INFO = 19;
	public static final int DBMD_SCHEMA = 20;
	public static final int DBMD_CATALOGS = 21;
	public static final int DBMD_ATTRIBUTES = 22;
	public static final int DBMD_BEST_ROW_IDENTIFIER = 23;
	public static final int DBMD_CLIENT_INFO_PROPERTIES = 24;
	public static final int DBMD_CROSS_REFERENCE = 25;
	
	public static final int DBMD_EXPORTED_KEYS = 26;
	public static final int DBMD_FUNCTION_COLUMNS = 27;
	public static final int DBMD_FUNCTIONS = 28;
	public static final int DBMD_IMPORTED_KEYS = 29;
	public static final int DBMD_INDEX_INFO = 30;
	public static final int DBMD_PRIMARY_KEYS = 31;
	public static final int DBMD_PROCEDURE_COLUMNS = 32;
	public static final int DBMD_PROCEDURES = 33;
	public static final int DBMD_SUPER_TABLES = 34;
	public static final int DBMD_SUPER_TYPES = 35;
	public static final int DBMD_TABLE_PRIVILEGES = 36;
	public static final int DBMD_TABLE_TYPES = 37;
	public static final int DBMD_UDTS = 38;
	public static final int DBMD_VERSION_COLUMNS = 39;
	public static final int DBMD_COLUMN_PRIVILEGES = 40;
	
	/**
	 * These resume at 48 after the metadata codes end at 40; 41 to 47 are not defined here.
	 */
	public static final int PREPARED_EXECUTE = 48;
	public static final int DESCRIBE_PARAMS_AND_RESULT_SET = 49;
	public static final int PARAMETER_DESCRIPTIONS = 50;
	public static final int AUTO_GENERATED_KEYS = 51;
	public static final int EXECUTE_PARAMETER_BATCH = 52;
	public static final int PARAMETER_SET = 53;
	public static final int PARAMETER_SET_END = 54;
	public static final int BATCH_ROW_COUNTS = 55;
	public static final int TX_MODE = 56;
	public static final int TX_COMMIT = 57;
	public static final int TX_ROLLBACK = 58;
	public static final int TX_ISOLATION = 59;

	/**
	 * Reserved codes have no entry in CODE_NAMES, so getCodeName prints them in hex, 60 as 0x3c
	 * and 62 as 0x3e.
	 */
	public static final int RESERVED_CODE_60 = 60;

	public static final int ATTRIBUTE = 61;

	public static final int RESERVED_CODE_62 = 62;

	/**
	 * Same value as the marker Message.writeTo puts after the last element, and the only code
	 * above 61 that has a name.
	 */
	public static final int END = 255;

	/**
	 * Table size that covers every byte value, so getCodeName can index any code from 0 to 255.
	 */
	public static final int MAX_CODES = 256;

	public static final int LARGE_LIMIT = 2100;
	
	// Name of the ID token.
	private static final String[] CODE_NAMES = new String[MAX_CODES];
	static {
		CODE_NAMES[SESSION_TOKEN] = "Session Token";
		CODE_NAMES[LOGOUT] = "Logout";
		CODE_NAMES[DB_INFO] = "DB Info";
		CODE_NAMES[ERROR] = "Error";
		CODE_NAMES[WARNING] = "Warning";
		CODE_NAMES[ROW] = "Row";
		CODE_NAMES[RESULT_SET_END] = "Result Set End";
		CODE_NAMES[RESULT_SET] = "Result Set";
		CODE_NAMES[ROW_COUNT] = "Row Count";
		CODE_NAMES[CONTINUATION] = "Continuation";
		CODE_NAMES[EXECUTE] = "Execute";
		CODE_NAMES[RESULT_SET_MORE] = "Result Set More";
		CODE_NAMES[LOGIN] = "Login";
		CODE_NAMES[DBMD_TABLES] = "DBMD Tables";
		CODE_NAMES[DBMD_COLUMNS] = "DBMD Columns";
		CODE_NAMES[DBMD_TYPE_INFO] = "DBMD Type Info";
		CODE_NAMES[DBMD_SCHEMA] = "DBMD Schema";
		CODE_NAMES[DBMD_CATALOGS] = "DBMD Catalogs";
		CODE_NAMES[DBMD_ATTRIBUTES] = "DBMD Attributes";
		CODE_NAMES[DBMD_BEST_ROW_IDENTIFIER] = "DBMD Best Row Identifier";
		CODE_NAMES[DBMD_CLIENT_INFO_PROPERTIES] = "DBMD Client Info Properties";
		CODE_NAMES[DBMD_CROSS_REFERENCE] = "DBMD Cross Reference";
		CODE_NAMES[DBMD_EXPORTED_KEYS] = "DBMD Exported Keys";
		CODE_NAMES[DBMD_FUNCTION_COLUMNS] = "DBMD Function Columns";
		CODE_NAMES[DBMD_FUNCTIONS] = "DBMD Functions";
		CODE_NAMES[DBMD_IMPORTED_KEYS] = "DBMD Imported Keys";
		CODE_NAMES[DBMD_INDEX_INFO] = "DBMD Index Info";
		CODE_NAMES[DBMD_PRIMARY_KEYS] = "DBMD Primary Keys";
		CODE_NAMES[DBMD_PROCEDURE_COLUMNS] = "DBMD Procedure Columns";
		CODE_NAMES[DBMD_PROCEDURES] = "DBMD Procedures";
		CODE_NAMES[DBMD_SUPER_TABLES] = "DBMD Super Tables";
		CODE_NAMES[DBMD_SUPER_TYPES] = "DBMD Super Types";
		CODE_NAMES[DBMD_TABLE_PRIVILEGES] = "DBMD Table Privileges";
		CODE_NAMES[DBMD_TABLE_TYPES] = "DBMD Table Types";
		CODE_NAMES[DBMD_UDTS] = "DBMD UDTS";
		CODE_NAMES[DBMD_VERSION_COLUMNS] = "DBMD Version Columns";
		CODE_NAMES[DBMD_COLUMN_PRIVILEGES] = "DBMD Column Privileges";
		CODE_NAMES[DESCRIBE_PARAMS_AND_RESULT_SET] = "Describe Params and Result Set";
		CODE_NAMES[PARAMETER_DESCRIPTIONS] = "Parameter Descriptions";
		CODE_NAMES[PREPARED_EXECUTE] = "Prepared Execute";
		CODE_NAMES[AUTO_GENERATED_KEYS] = "Auto Generated Keys";
		CODE_NAMES[EXECUTE_PARAMETER_BATCH] = "Execute Parameter Batch";
		CODE_NAMES[PARAMETER_SET] = "Parameter Set";
		CODE_NAMES[PARAMETER_SET_END] = "Parameter Set End";
		CODE_NAMES[BATCH_ROW_COUNTS] = "Batch Row Counts";
		CODE_NAMES[TX_MODE] = "Tx Mode";
		CODE_NAMES[TX_COMMIT] = "Tx Commit";
		CODE_NAMES[TX_ROLLBACK] = "Tx Rollback";
		CODE_NAMES[TX_ISOLATION] = "Tx Isolation";
		CODE_NAMES[ATTRIBUTE] = "Attribute";
		CODE_NAMES[END] = "End";
	}
	

	/**
	 * Values that describeMode turns into text; any other value reads as UNKNOWN.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ON = 1;
	public static final int MODE_BY_ORDINALS = 2;
	public static final int MODE_BY_NAMES = 3;

	public static final int FLAG_OFF = 0;
	public static final int FLAG_ON = 1;

	/**
	 * The code is final, so a subclass fixes its element type once in its constructor, as
	 * Attribute does by passing ATTRIBUTE.
	 */
	protected MessageElement(int code) {
		this.code = code;
	}

	/**
	 * Read the element info from the specified input
	 */
	public abstract void readFrom(MessageInput input) throws IOException;

	/**
	 * Write the element info to the specified output
	 */
	public abstract void writeTo(MessageOutput output) throws IOException;

	/**
	 * Write the element info to the log
	 */
	public void writeLog(LogEntry entry) {
		// The overrides shown call this first, so the token name comes before their own fields in
		// the entry.
		entry.addField("token", getCodeName(code));
	}

	
	public static String describeMode(int mode) {
		if (mode == MODE_NONE) {
			return "NONE";
		}
		else if (mode == MODE_ON) {
			return "ON";
		}
		else if (mode == MODE_BY_ORDINALS) {
			return "SPECIFIED BY ORDINALS";
		}
		else if (mode == MODE_BY_NAMES) {
			return "SPECIFIED BY NAMES";
		}
		else {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Return a string to describe the element code
	 */
	public static String getCodeName(int code) {
		// Codes outside 0 to 255 fold to slot 0, which has no name, so they print as 0x0 and lose
		// their value; 61 gives Attribute, while an unnamed code such as 9 gives 0x9.
		if ((code < 0) || (code >= MAX_CODES)) {
			code = 0;
		}
		String name = CODE_NAMES[code];
		if (name == null) {
			name = "0x" + Integer.toHexString(code);
		}
		return name;
	}
	
	public int getCode() {
		return code;
	}

	/**
	 * Set only by the constructor; package-private, so classes in this package such as Attribute
	 * read it directly.
	 */
	final int code;
}
