/*
 * Stand-in for the host platform: counts the rows of the stand-in's entity store.
 */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, filters).size();
    }
}
