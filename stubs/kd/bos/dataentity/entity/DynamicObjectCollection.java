/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of an entry collection or of a
 * query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
