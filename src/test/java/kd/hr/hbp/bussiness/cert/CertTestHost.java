/*
 * Starts the host of the example once for the tests, and waits for the first run of the module's
 * own sync schedule, which the first count starts, so that no test races it.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.Collections;

import example.CertExample;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

final class CertTestHost {

    private CertTestHost() {
    }

    static void start() throws InterruptedException {
        CertExample.setUpHost();
        HRCertCommonHelper.getUsedCount("517");
        long deadline = System.currentTimeMillis() + 30_000;
        while (LicenseServiceHelper.getLastAssignCount().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    static void sql(String sql, Object... params) {
        HRDBUtil.executeBatch(DBRoute.of("hr"), sql, Collections.singletonList(params));
    }
}
