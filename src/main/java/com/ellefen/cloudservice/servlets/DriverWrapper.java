/*
 * Implements java.sql.Driver by handing each call on to the Driver given to the constructor.
 * Results and exceptions are exactly those of the wrapped driver.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/** Delegates every call to a wrapped JDBC driver. */
class DriverWrapper implements Driver {

    /**
     * Assigned only in the constructor, with no null check; a null driver makes every method throw
     * NullPointerException.
     */
    private Driver driver;
    
    public DriverWrapper(Driver d) {
        driver = d;
    }

    @Override
    public Connection connect(String u, java.util.Properties p) throws SQLException {
        return driver.connect(u,p);
    }
    
    @Override
    public boolean acceptsURL(String u) throws SQLException {
        return driver.acceptsURL(u);
    }
    
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String u, java.util.Properties p) throws SQLException {
        return driver.getPropertyInfo(u,p);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }
    
    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }
    
    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
    
}
