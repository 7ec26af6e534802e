/*
 * Stand-in for the host platform: saves entity rows into the stand-in's entity store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            EntityStore.save(row);
        }
        return rows;
    }
}
