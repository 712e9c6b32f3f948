/*
 * Stand-in for the platform's Row of a DataSet; an empty number reads as 0, as a database column
 * would.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public Integer getInteger(String field) {
        return values.getInt(field);
    }
}
