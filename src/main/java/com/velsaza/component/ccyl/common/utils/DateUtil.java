/*
 * Static date helpers built on commons-lang3. They format with any pattern and parse only the one
 * fixed pattern, with null or blank input passing through as null.
 */
package com.velsaza.component.ccyl.common.utils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期工具类
 */
public class DateUtil {

    /** The format ExcelUtil writes date fields in. */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {}

    /**
     * 按格式输出日期，null日期返回null
     */
    public static String date2String(Date date, String pattern) {
        // The pattern uses SimpleDateFormat syntax and is applied in the default time zone and
        // locale.
        return null == date ? null : DateFormatUtils.format(date, pattern);
    }

    /**
     * 解析yyyy-MM-dd HH:mm:ss格式的日期，空白字符串返回null；格式不符时抛出IllegalArgumentException
     */
    public static Date parse(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // The value is trimmed first so surrounding spaces are accepted. parseDate is lenient,
            // so an out-of-range field such as month 13 rolls over instead of failing.
            return DateUtils.parseDate(value.trim(), DATE_TIME_PATTERN);
        } catch (ParseException e) {
            // The checked ParseException is wrapped so callers need not declare it; the original
            // stays as the cause.
            throw new IllegalArgumentException(e);
        }
    }
}
