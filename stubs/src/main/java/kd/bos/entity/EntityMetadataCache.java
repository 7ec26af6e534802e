/*
 * Stand-in for the host platform: the permission control types the host registered per entity.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityMetadataCache {

    private static final Map<String, PermissionControlType> CONTROL_TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static void register(String entityNumber, PermissionControlType controlType) {
        CONTROL_TYPES.put(entityNumber, controlType);
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return entityNumber == null ? null : CONTROL_TYPES.get(entityNumber);
    }
}
