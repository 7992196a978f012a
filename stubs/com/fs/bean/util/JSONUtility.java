/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository.
 */
package com.fs.bean.util;

public class JSONUtility {

    /**
     *  Escape a text for a JSON string.
     *
     *  @param text the text, null gives "".
     *  @return the escaped text, without quotes around it.
     */
    public static String parseJSONString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                buf.append('\\').append(c);
            } else if (c == '\n') {
                buf.append("\\n");
            } else if (c == '\r') {
                buf.append("\\r");
            } else if (c == '\t') {
                buf.append("\\t");
            } else if (c < 0x20) {
                buf.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
