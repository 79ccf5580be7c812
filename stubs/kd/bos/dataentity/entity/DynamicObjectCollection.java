/*
 * Stand-in for the host platform's DynamicObjectCollection: a list of records, used for entry
 * rows and query results.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
