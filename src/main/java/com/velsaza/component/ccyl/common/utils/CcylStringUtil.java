/*
 * Static comma-splitting helper built on Guava's Splitter. For example, " a, ,b " yields the list
 * a, b, with the blank middle item dropped.
 */
package com.velsaza.component.ccyl.common.utils;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * 字符串工具类
 */
public class CcylStringUtil {

    private CcylStringUtil() {}

    /**
     * 按逗号拆分，去掉每项两端空白并丢弃空项
     */
    public static List<String> splitByComma(String value) {
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(value);
    }
}
