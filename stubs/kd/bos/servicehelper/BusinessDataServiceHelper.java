/*
 * Stand-in for the platform's BusinessDataServiceHelper, and its data store: the objects of each
 * entity are held in memory, filled from JSON by loadData (references as nested objects, entries
 * as arrays, "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" text as dates). load gives the whole stored
 * objects that match.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * Replaces the stored data by a JSON text holding one key per entity, an array of objects.
     */
    public static void loadData(String json) {
        STORE.clear();
        JSONObject data = JSON.parseObject(json);
        for (String entityName : data.keySet()) {
            STORE.put(entityName, (DynamicObjectCollection) toValue(data.getJSONArray(entityName)));
        }
    }

    private static Object toValue(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> values = new LinkedHashMap<>();
            ((JSONObject) json).forEach((key, value) -> values.put(key, toValue(value)));
            return new DynamicObject(values);
        }
        if (json instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (JSONArray) json) {
                rows.add((DynamicObject) toValue(row));
            }
            return rows;
        }
        if (json instanceof String && DATE.matcher((String) json).matches()) {
            return TypeUtils.castToDate(json);
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Set<DynamicObject> objects = new LinkedHashSet<>();
        for (Match match : match(entityName, selectProperties, filters, orderBy)) {
            objects.add(match.object);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * The rows of an entity that pass every filter, sorted by "field asc|desc": one per object, or
     * one per entry row when a selected field or a filter goes through an entry collection.
     */
    static List<Match> match(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            paths.add(field.trim().split("\\s+")[0]);
        }
        for (QFilter filter : filters) {
            paths.addAll(filter.getProperties());
        }
        List<Match> matches = new ArrayList<>();
        for (DynamicObject object : STORE.getOrDefault(entityName, Collections.emptyList())) {
            String entry = null;
            for (String path : paths) {
                if (path.contains(".") && object.get(path.substring(0, path.indexOf('.'))) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, path.indexOf('.'));
                }
            }
            List<DynamicObject> entryRows = entry == null || object.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Match match = new Match(object, entry, entryRow);
                boolean passes = true;
                for (QFilter filter : filters) {
                    passes &= filter.test(match::valueOf);
                }
                if (passes) {
                    matches.add(match);
                }
            }
        }
        if (orderBy != null) {
            String[] fieldOrder = orderBy.trim().split("\\s+");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Comparator<Match> order = Comparator.comparing(match -> (Comparable) match.valueOf(fieldOrder[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            matches.sort(fieldOrder.length > 1 && "desc".equalsIgnoreCase(fieldOrder[1]) ? order.reversed() : order);
        }
        return matches;
    }

    /**
     * One row of a query: the object, and the entry row when the query runs through an entry
     * collection.
     */
    static final class Match {
        final DynamicObject object;
        private final String entry;
        private final DynamicObject entryRow;

        Match(DynamicObject object, String entry, DynamicObject entryRow) {
            this.object = object;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        /**
         * The value of a path in this row; a path that ends on a reference gives its id.
         */
        Object valueOf(String path) {
            Object value;
            if (entry != null && path.startsWith(entry + ".")) {
                value = entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
            } else {
                value = object.get(path);
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        }
    }
}
