/*
 * Stand-in for the host platform's EntityMetadataCache: the entity types the host registered.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(String entityNumber, MainEntityType type) {
        TYPES.put(entityNumber, type);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.get(entityNumber);
    }
}
