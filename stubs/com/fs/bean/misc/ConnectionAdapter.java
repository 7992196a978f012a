/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: a connection over another one, through dbcp2.
 */
package com.fs.bean.misc;

import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;

public class ConnectionAdapter extends DelegatingConnection<Connection> {

    public ConnectionAdapter(Connection connection, String section, Properties info) {
        super(connection);
    }

    /**
     *  Whether close() gives the connection back to a pool: there is no pool
     *  behind this stand-in, so close() always closes the wrapped connection.
     *
     *  @param release release to the pool.
     */
    public void setRelease(boolean release) {
    }
}
