/*
 * Stand-in for the host platform's EntityType: an entity's fields by name, which the host
 * registers.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityType {

    private final Map<String, Object> fields = new HashMap<>();

    public Map<String, Object> getFields() {
        return fields;
    }
}
