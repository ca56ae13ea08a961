/*
 * Orders a data source's log privacy by an integer code, where a higher code shows more, and
 * allows compares those codes. A level comes from a stored code or from a case-insensitive name,
 * and both lookups fall back to ALLOWNONE.
 */
package com.ellefen.cloudservice.servlets;

/**
 * How much of a data source's SQL and data its log may show. The stored code is getCode(); the
 * canonical spelling is toString().
 */
public enum PrivacyLevel
{
	ALLOWNONE(0, "AllowNone"),
	ALLOWSQL(1, "AllowSQL"),
	ALLOWDATA(2, "AllowData");

	private final int code;
	private final String spelling;

	PrivacyLevel(int code, String spelling)
	{
		this.code = code;
		this.spelling = spelling;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * The level of this name in any case; an unknown name gives ALLOWNONE.
	 */
	public static PrivacyLevel fromName(String name)
	{
		for (PrivacyLevel level : values())
		{
			if (level.spelling.equalsIgnoreCase(name))
			{
				return level;
			}
		}
		return ALLOWNONE;
	}

	/**
	 * Whether this level shows what the given one shows (ALLOWDATA shows SQL too).
	 */
	public boolean allows(PrivacyLevel level)
	{
		// Compares codes. For example, ALLOWSQL (1) allows ALLOWNONE (0) and itself, but not
		// ALLOWDATA (2).
		return code >= level.code;
	}

	/**
	 * An unknown code, such as 5, gives ALLOWNONE, the level that shows the least.
	 */
	static PrivacyLevel fromCode(int code)
	{
		for (PrivacyLevel level : values())
		{
			if (level.code == code)
			{
				return level;
			}
		}
		return ALLOWNONE;
	}

	@Override
	public String toString()
	{
		return spelling;
	}
}
