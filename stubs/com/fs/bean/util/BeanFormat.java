/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: dates and times formatted with SimpleDateFormat.
 */
package com.fs.bean.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanFormat {

    public String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public String formatTime(Date time, String pattern) {
        return this.formatDate(time, pattern);
    }
}
