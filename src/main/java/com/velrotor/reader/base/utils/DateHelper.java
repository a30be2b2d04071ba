/*
 * Formats a date with the given pattern in the default locale, building a new formatter on each
 * call; a null date gives an empty string.
 */
package com.velrotor.reader.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateHelper {

    private DateHelper() {
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
