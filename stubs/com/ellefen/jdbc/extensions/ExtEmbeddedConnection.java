/*
 * Stand-in for the vendor JDBC extension com.ellefen.jdbc.extensions.ExtEmbeddedConnection,
 * which no served package holds. unlock() is the driver's licence unlock: this stand-in has no
 * licence to check against and always refuses.
 */
package com.ellefen.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection
{
	/**
	 * Unlocks the connection with a licence key. Returns false when the key is refused.
	 */
	default boolean unlock(String key) throws SQLException
	{
		return false;
	}
}
