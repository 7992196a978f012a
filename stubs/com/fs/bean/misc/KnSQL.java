/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: SQL text with named parameters written ?name, run
 * through a PreparedStatement, or through a Statement with the values
 * written into the text.
 */
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KnSQL implements Cloneable {

    /** String values are native Thai text (TIS-620 bytes in an ISO-8859-1 string) to turn into Unicode */
    public static final int TO_UNICODE = 1;
    /** String values are Unicode to turn into native Thai text */
    public static final int TO_NATIVE = 2;

    private StringBuffer sql = new StringBuffer();
    private HashMap<String, Object> values = new HashMap<String, Object>();
    private boolean usingStatement = false;
    private int converter = 0;
    private String dateFormat = "yyyy-MM-dd";
    private String timeFormat = "HH:mm:ss";
    private String timestampFormat = "yyyy-MM-dd HH:mm:ss";

    public void append(String text) {
        this.sql.append(text);
    }

    public String getSQL() {
        return this.sql.toString();
    }

    public String toString() {
        return this.getSQL();
    }

    /**
     *  Set the value of every ?name, an array value makes a parenthesised list.
     *
     *  @param name parameter name.
     *  @param value parameter value.
     */
    public void setParameter(String name, Object value) {
        this.values.put(name, value);
    }

    public void setUsingStatement(boolean usingStatement) {
        this.usingStatement = usingStatement;
    }

    public void setConverter(int converter) {
        this.converter = converter;
    }

    public void setDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    public void setTimeFormat(String pattern) {
        this.timeFormat = pattern;
    }

    public void setTimestampFormat(String pattern) {
        this.timestampFormat = pattern;
    }

    /** Run a query, its statement stays open with the result */
    public ResultSet executeQuery(Connection connection) throws Exception {
        List<Object> binds = new ArrayList<Object>();
        String text = this.translate(binds);
        if (this.usingStatement) {
            return connection.createStatement().executeQuery(text);
        }
        return this.prepare(connection, text, binds).executeQuery();
    }

    /** Run an update, return the update count */
    public int executeUpdate(Connection connection) throws Exception {
        List<Object> binds = new ArrayList<Object>();
        String text = this.translate(binds);
        if (this.usingStatement) {
            Statement stm = connection.createStatement();
            try {
                return stm.executeUpdate(text);
            } finally {
                stm.close();
            }
        }
        PreparedStatement stm = this.prepare(connection, text, binds);
        try {
            return stm.executeUpdate();
        } finally {
            stm.close();
        }
    }

    public Object clone() {
        try {
            KnSQL clone = (KnSQL) super.clone();
            clone.sql = new StringBuffer(this.sql.toString());
            clone.values = new HashMap<String, Object>(this.values);
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    // replace each ?name by a placeholder (or a literal) and collect the values to bind
    private String translate(List<Object> binds) throws Exception {
        String text = this.getSQL();
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i++);
            int start = i;
            if (c == '?') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
            }
            if (i == start) {
                buf.append(c);
                continue;
            }
            Object value = this.values.get(text.substring(start, i));
            boolean list = value instanceof Object[];
            Object[] items = list ? (Object[]) value : new Object[] { value };
            buf.append(list ? "(" : "");
            for (int j = 0; j < items.length; j++) {
                Object item = this.convert(items[j]);
                buf.append((j > 0) ? "," : "").append(this.usingStatement ? this.literal(item) : "?");
                binds.add(item);
            }
            buf.append(list ? ")" : "");
        }
        return buf.toString();
    }

    private PreparedStatement prepare(Connection connection, String text, List<Object> binds) throws Exception {
        PreparedStatement stm = connection.prepareStatement(text);
        for (int i = 0; i < binds.size(); i++) {
            if (binds.get(i) == null) {
                stm.setNull(i + 1, Types.NULL);
            } else {
                stm.setObject(i + 1, binds.get(i));
            }
        }
        return stm;
    }

    private Object convert(Object value) throws Exception {
        if (!(value instanceof String) || this.converter == 0) {
            return value;
        }
        if (this.converter == TO_UNICODE) {
            return new String(((String) value).getBytes("ISO-8859-1"), "TIS-620");
        }
        return new String(((String) value).getBytes("TIS-620"), "ISO-8859-1");
    }

    private String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String text = value.toString();
        if (value instanceof java.sql.Date) {
            text = new SimpleDateFormat(this.dateFormat).format(value);
        } else if (value instanceof Time) {
            text = new SimpleDateFormat(this.timeFormat).format(value);
        } else if (value instanceof Timestamp) {
            text = new SimpleDateFormat(this.timestampFormat).format(value);
        }
        return "'" + text.replace("'", "''") + "'";
    }
}
