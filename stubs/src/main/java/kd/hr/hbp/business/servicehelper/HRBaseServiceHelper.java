/*
 * Stand-in for the HR base platform: reads one entity of the stand-in's entity store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, filters).size();
    }

    /**
     * The row with that id, or null.
     */
    public DynamicObject queryOne(Object id) {
        List<DynamicObject> rows = EntityStore.query(entityName, new QFilter[]{new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
