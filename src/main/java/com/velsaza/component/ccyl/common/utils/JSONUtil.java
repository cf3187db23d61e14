/*
 * Converts between Java objects and JSON text with fastjson. Serialization always writes null
 * strings as "", null lists as [] and other null fields as null, and can drop named properties.
 * Parsing substitutes a fresh instance or an empty list where fastjson yields null.
 */
package com.velsaza.component.ccyl.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON帮助类
 *
 */
public class JSONUtil {
    private final static Logger LOG = LoggerFactory.getLogger(JSONUtil.class);

    private JSONUtil() {}

    /**
     * @Description (JavaBean固定逻辑转JSON，null字符串和null列表输出默认值，null字段照常输出)
     */
    public static String toJSON(Object targetObj) {
        // Overload resolution picks this method for a single-argument call, so it gives the same
        // output as the filtered form with no names.
        return JSON.toJSONString(targetObj, SerializerFeature.WriteNullStringAsEmpty, SerializerFeature.WriteNullListAsEmpty,
                                 // null值String类型，List类型返回默认值，输出Map中null值字段
                                 SerializerFeature.WriteMapNullValue
        );
    }

    /**
     * @param targetObj   JavaBean
     * @param filterNames 要排除的JavaBean字段名
     * @return String
     * @Description (JavaBean转JSON，null值则返回默认值, 根据字段名称过滤)
     */
    public static String toJSON(Object targetObj, String... filterNames) {
        // A filter built without classes applies to every object in the graph, so an excluded name
        // is dropped at every nesting level where it appears.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        if (null != filterNames && filterNames.length > 0) {
            for (String filterString : filterNames) {
                filter.getExcludes().add(filterString);
            }
        }
        return JSON.toJSONString(targetObj, filter, SerializerFeature.WriteNullStringAsEmpty, SerializerFeature.WriteNullListAsEmpty,
                                 // null值String类型，List类型返回默认值，输出Map中null值字段
                                 SerializerFeature.WriteMapNullValue);
    }

    /**
     * @return T
     * @Description (json字符串转javabean)
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        T t = JSON.parseObject(json, clazz);
        try {
            if (t == null) {
                // When fastjson yields null, for example for null input, a new instance is
                // returned; this needs an accessible no-arg constructor, and if newInstance fails
                // the error is logged and null is returned.
                t = clazz.newInstance();
            }
        } catch (Exception e) {
            LOG.error("" + e);
        }
        return t;
    }

    /**
     * @Description json字符串转list对象
     */
    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        List<T> t = JSON.parseArray(json, clazz);
        try {
            if (t == null) {
                // Callers get an empty mutable list in place of null, so they can iterate without
                // a null check.
                t = Lists.newArrayList();
            }
        } catch (Exception e) {
            LOG.error("" + e);
        }
        return t;
    }

    /**
     * @return T
     * @Description (json 对象转javabean)
     */
    public static <T> T parseObject(Object jsonObj, Class<T> clazz) {
        // Round-trips through a JSON string, so a Map or JSONObject becomes a bean by matching
        // property names.
        T t = JSON.parseObject(JSON.toJSONString(jsonObj), clazz);
        try {
            if (t == null) {
                t = clazz.newInstance();
            }
        } catch (Exception e) {
            LOG.error("" + e);
        }
        return t;
    }

}
