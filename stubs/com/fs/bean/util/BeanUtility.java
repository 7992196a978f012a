/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: splitting, XML escaping, file naming, parsing of
 * numbers and dates, and date arithmetic.
 */
package com.fs.bean.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class BeanUtility {

    /** The trimmed pieces of a comma separated text */
    public static String[] split(String text) {
        return split(text, ",");
    }

    /**
     *  Split a text.
     *
     *  @param text the text, null gives an empty array.
     *  @param delimiter the delimiter.
     *  @return the trimmed pieces.
     */
    public static String[] split(String text, String delimiter) {
        if (text == null) {
            return new String[0];
        }
        String[] pieces = text.split(Pattern.quote(delimiter));
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = pieces[i].trim();
        }
        return pieces;
    }

    /** Escape the XML special characters &amp; &lt; &gt; &quot; &apos; */
    public static String preserveXML(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** The name, "_", the current time as yyyyMMddHHmmss, and the extension */
    public static String getNaming(String name, String extension) {
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + extension;
    }

    /** Whether the value is one of the comma separated items of the set */
    public boolean isInset(String value, String set) {
        String[] items = split(set);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A number with grouping commas, blank gives null */
    public BigDecimal parseBigDecimal(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return new BigDecimal(text.trim().replace(",", ""));
    }

    /** A date written dd/MM/yyyy, blank gives null */
    public java.sql.Date parseSQLDate(String text) throws ParseException {
        Date date = parse(text, "dd/MM/yyyy");
        return (date == null) ? null : new java.sql.Date(date.getTime());
    }

    /** A timestamp written dd/MM/yyyy HH:mm:ss, blank gives null */
    public Timestamp parseTimestamp(String text) throws ParseException {
        Date date = parse(text, "dd/MM/yyyy HH:mm:ss");
        return (date == null) ? null : new Timestamp(date.getTime());
    }

    // strict parsing of the whole text
    private Date parse(String text, String pattern) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            throw new ParseException("Unparseable date: \"" + text + "\"", pos.getErrorIndex());
        }
        return date;
    }

    /** The date some days later, earlier when negative */
    public Date plusDate(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     *  Step working days (Monday to Friday).
     *
     *  @param date the date, null gives null.
     *  @param skip working days forward, backward when negative, 0 gives the date itself.
     *  @return the date reached.
     */
    public Date getBankDate(Date date, int skip) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int step = (skip < 0) ? -1 : 1;
        for (int left = Math.abs(skip); left > 0; ) {
            cal.add(Calendar.DATE, step);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
                left--;
            }
        }
        return cal.getTime();
    }
}
