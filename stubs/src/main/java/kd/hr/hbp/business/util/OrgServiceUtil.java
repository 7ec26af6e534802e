/*
 * Stand-in for the HR base platform: the administrative organisations of the stand-in's entity
 * store.
 */
package kd.hr.hbp.business.util;

import kd.bos.orm.EntityStore;

public final class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    /**
     * The id of the haos_adminorg row that has no parent, or null when there is none.
     */
    public static Long getAdminRootOrgId() {
        return EntityStore.rows("haos_adminorg").stream()
                .filter(org -> org.get("parent") == null)
                .map(org -> org.getLong("id"))
                .findFirst().orElse(null);
    }
}
