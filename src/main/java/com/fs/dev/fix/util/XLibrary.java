/*
 * Reads the system date from the database, on a caller's connection or on one opened for a named
 * section and closed afterwards.
 */
package com.fs.dev.fix.util;

import com.fs.bean.misc.DBConnection;
import com.fs.bean.util.GlobalVariable;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

public class XLibrary {
	/** return the system date, null when there is no connection or no row **/
	public static Date getSystemDate(Connection conn) throws Exception {
		Date result = null;
		if (conn != null) {
			String sql = "select systemdate from tcomp";
			// A non-empty SYSTEMDATE_QUERY global replaces the default query; only the first
			// column of the first row is read.
			Object syssql = GlobalVariable.getVariable("SYSTEMDATE_QUERY");
			if (syssql != null && syssql.toString().length() > 0)
				sql = syssql.toString();
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(sql);
			if (rs.next())
				result = rs.getDate(1);
			rs.close();
			stm.close();
		}
		return result;
	}

	public static Date getSystemDate(String section) throws Exception {
		Connection conn = DBConnection.getConnection(section);
		// The connection is closed even when the query throws.
		try {
			return getSystemDate(conn);
		} finally {
			if (conn != null)
				conn.close();
		}
	}
}
