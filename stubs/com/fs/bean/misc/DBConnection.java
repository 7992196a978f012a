/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: no pool, a new connection from the section's settings.
 */
package com.fs.bean.misc;

import com.fs.bean.util.GlobalVariable;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnection {

    /**
     *  Open a connection with the settings &lt;section&gt;_DRIVER, _URL, _USER and _PASSWORD.
     *
     *  @param section section name, none for an empty one.
     *  @return Connection connection
     */
    public static Connection getConnection(String section) throws Exception {
        String prefix = (section != null && section.length() > 0) ? section + "_" : "";
        Object driver = GlobalVariable.getVariable(prefix + "DRIVER");
        if (driver != null) {
            Class.forName(driver.toString());
        }
        return DriverManager.getConnection((String) GlobalVariable.getVariable(prefix + "URL"),
                (String) GlobalVariable.getVariable(prefix + "USER"),
                (String) GlobalVariable.getVariable(prefix + "PASSWORD"));
    }
}
