/*
 * Stand-in for the host platform: loads entity rows from the stand-in's entity store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The 0-based page pageIndex of pageSize rows, in orderBy order.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> rows = EntityStore.sort(EntityStore.query(entityName, filters), orderBy);
        return rows.stream().skip((long) pageIndex * pageSize).limit(pageSize).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
