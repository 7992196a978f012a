/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: traces go to java.util.logging.
 */
package com.fs.bean.misc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {

    private static final Logger LOGGER = Logger.getLogger("com.fs");

    public static void info(Object message) {
        LOGGER.log(Level.INFO, String.valueOf(message));
    }

    public static void info(Object source, Object message) {
        LOGGER.log(Level.INFO, source + " : " + message);
    }

    public static void debug(Object message) {
        LOGGER.log(Level.FINE, String.valueOf(message));
    }

    public static void debug(Object source, Object message) {
        LOGGER.log(Level.FINE, source + " : " + message);
    }
}
