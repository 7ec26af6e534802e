/*
 * Stand-in for the host platform: queries the stand-in's entity store for the named fields.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * The first matching row with only the selected fields, a reference read as its id; null when
     * none matches.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every matching row with only the selected fields, a reference read as its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : EntityStore.query(entityName, filters)) {
            DynamicObject selected = new DynamicObject(new DynamicObjectType(entityName));
            EntityStore.select(row, selectFields).forEach(selected::set);
            result.add(selected);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return EntityStore.toDataSet(EntityStore.sort(EntityStore.query(entityName, filters), orderBys), selectFields);
    }
}
