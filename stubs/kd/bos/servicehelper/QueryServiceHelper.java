/*
 * Stand-in for the platform's QueryServiceHelper: flat result rows over the in-memory store of
 * BusinessDataServiceHelper. "path alias" names a key of the row.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (BusinessDataServiceHelper.Match match : BusinessDataServiceHelper.match(entityName, selectFields, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                String[] pathAlias = field.trim().split("\\s+");
                row.put(pathAlias[pathAlias.length - 1], match.valueOf(pathAlias[0]));
            }
            rows.add(new DynamicObject(row));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * top -1 gives all rows.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy);
        return new DataSet(top < 0 || top >= rows.size() ? rows : rows.subList(0, top));
    }
}
