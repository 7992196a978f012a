/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: the global settings are the JVM system properties.
 */
package com.fs.bean.util;

public class GlobalVariable {

    /**
     *  Get a global setting.
     *
     *  @param name setting name.
     *  @return the system property of that name, null when unset.
     */
    public static Object getVariable(String name) {
        return System.getProperty(name);
    }
}
