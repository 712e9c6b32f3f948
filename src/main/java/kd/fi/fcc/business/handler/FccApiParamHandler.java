/*
 * Reads the parameters of an API request. A missing or null key gives the default; any other
 * value is converted from the forms a JSON request carries: a number or numeric text, a list,
 * "yyyy-MM-dd" text, a Boolean or "true"/"false".
 */
package kd.fi.fcc.business.handler;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stateless static helpers; the default is returned as passed, never converted, so a list default
 * is the same list the caller handed in.
 */
public class FccApiParamHandler {

    public static Long getLongOrDefault(Map<String, Object> params, String key, Long defaultValue) {
        return getOrDefault(params, key, defaultValue, TypeUtils::castToLong);
    }

    public static List<Long> getLongListOrDefault(Map<String, Object> params, String key, List<Long> defaultValue) {
        // A value that is not a Collection, such as a single number, fails with ClassCastException
        // instead of becoming a one-element list.
        return getOrDefault(params, key, defaultValue, value -> toList(value, TypeUtils::castToLong));
    }

    public static String getStringOrDefault(Map<String, Object> params, String key, String defaultValue) {
        return getOrDefault(params, key, defaultValue, TypeUtils::castToString);
    }

    public static List<String> getStringListOrDefault(Map<String, Object> params, String key, List<String> defaultValue) {
        return getOrDefault(params, key, defaultValue, value -> toList(value, TypeUtils::castToString));
    }

    public static Date getDateOrDefault(Map<String, Object> params, String key, Date defaultValue) {
        return getOrDefault(params, key, defaultValue, TypeUtils::castToDate);
    }

    public static Boolean getBooleanOrDefault(Map<String, Object> params, String key, Boolean defaultValue) {
        return getOrDefault(params, key, defaultValue, TypeUtils::castToBoolean);
    }

    public static Integer getIntegerOrDefault(Map<String, Object> params, String key, Integer defaultValue) {
        return getOrDefault(params, key, defaultValue, TypeUtils::castToInt);
    }

    /**
     * Only absence or null yields the default: a present value the cast cannot convert throws, and
     * params itself must not be null.
     */
    private static <T> T getOrDefault(Map<String, Object> params, String key, T defaultValue, Function<Object, T> cast) {
        Object value = params.get(key);
        return value == null ? defaultValue : cast.apply(value);
    }

    private static <T> List<T> toList(Object value, Function<Object, T> cast) {
        // fastjson's casts return null for null, so a null element stays null in the list.
        return ((Collection<?>) value).stream().map(cast).collect(Collectors.toList());
    }
}
