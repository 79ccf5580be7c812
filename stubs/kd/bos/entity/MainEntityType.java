/*
 * Stand-in for the host platform's MainEntityType: a main entity with its entry entities by key.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new HashMap<>();

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
