/*
 * Counts and pages the holders of a certificate group recorded in wtbs_certdetail, and triggers
 * the wtc license service to refresh those details. Unlike the other calculators in the document,
 * it is package-private and final. Both getData and the filtered getRealCount join DataSets in
 * memory: the group's pid rows against current hrpi_employee rows on globalperson.id. Without
 * filters, getRealCount counts detail rows through the ORM, which is also what
 * calculateUsedCertCount returns. updateBizAssignData calls the remote service only when
 * verifyCertCount returns a map whose infoType is not FORBIDDEN.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

final class HRWTCCertCalculator implements IHRCertCalculator {
    public static final String WORKHOUR_CERTENTITY = "wtbs_certdetail";
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";

    /**
     * Package-private, so only code in this package can create an instance.
     */
    HRWTCCertCalculator() {
    }

    @Override
    public int calculateUsedCertCount(String groupId) {
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        DataSet pidDataSet = null;
        DataSet employeeDataSet = null;
        DataSet finish = null;

        try {
            QFilter groupFilter = QFilter.of("groupid=?", groupId);
            // The pid rows are not checked for emptiness. With none, the join yields no rows and
            // the typed empty collection at the end is returned.
            pidDataSet = QueryServiceHelper.queryDataSet("algokey1", WORKHOUR_CERTENTITY, "pid", new QFilter[]{groupFilter}, null);
            // Only the current-version filter is added, appended to a copy of the caller's list.
            // With no primary filter, every current employee record of a holder can appear.
            qFilters = new ArrayList<>(qFilters);
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            // id is fetched but only name and empnumber survive the join's select.
            employeeDataSet = QueryServiceHelper.queryDataSet("algokey2", "hrpi_employee", "id,globalperson.id,name,empnumber ", qFilters.toArray(new QFilter[0]), null);
            // keep only employees whose global person holds a certificate in this group, then page
            finish = pidDataSet.join(employeeDataSet).on("pid", "globalperson.id").select(new String[0], new String[]{"name", "empnumber"}).finish().limit(start, limit);
            // Numbering continues after the offset: with start 10 and limit 5, up to five rows are
            // numbered 11 to 15.
            AtomicInteger idx = new AtomicInteger(start);

            while(finish.hasNext()) {
                Row row = finish.next();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
                dObject.set("name", row.getString("name"));
                dObject.set("number", row.getString("empnumber"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                doc.add(dObject);
            }
        } finally {
            // Closed in reverse order of creation; the null checks cover an exception before
            // assignment.
            if (finish != null) {
                finish.close();
            }

            if (employeeDataSet != null) {
                employeeDataSet.close();
            }

            if (pidDataSet != null) {
                pidDataSet.close();
            }

        }

        // doc was created untyped, so an empty page is replaced with a collection typed as
        // hbss_certmember.
        if (doc.size() < 1) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        } else {
            return doc;
        }
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> filter) {
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        if (filter != null && filter.size() > 0) {
            DataSet pidDataSet = null;
            DataSet employeeDataSet = null;
            DataSet finish = null;

            int count;
            try {
                pidDataSet = QueryServiceHelper.queryDataSet("algokey1", WORKHOUR_CERTENTITY, "pid", new QFilter[]{groupFilter}, null);
                // Appended to a copy, so the caller's list is left as it was.
                filter = new ArrayList<>(filter);
                filter.add(new QFilter("iscurrentversion", "=", "1"));
                employeeDataSet = QueryServiceHelper.queryDataSet("algokey2", "hrpi_employee", "globalperson.id", filter.toArray(new QFilter[0]), null);
                // one per joined row, as getData lists them
                finish = pidDataSet.join(employeeDataSet).on("pid", "globalperson.id").select(new String[0], new String[]{"globalperson.id"}).finish();
                count = finish.count("globalperson.id", false);
            } finally {
                if (finish != null) {
                    finish.close();
                }

                if (employeeDataSet != null) {
                    employeeDataSet.close();
                }

                if (pidDataSet != null) {
                    pidDataSet.close();
                }

            }

            return count;
        } else {
            // Without filters every detail row of the group counts, including repeated pids.
            return ORM.create().count("BusinessDataServiceHelper_count", WORKHOUR_CERTENTITY, new QFilter[]{groupFilter});
        }
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null map is handled like FORBIDDEN: exeFlag false and no remote call.
        if (null != map && !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute wtc licenseService");
            // Only the group id is passed. An exception from the call propagates before the map is
            // returned.
            HRMServiceHelper.invokeBizService("wtc", "wtbs", "ILicenseService", "updateCertDetail", new Object[]{groupId});
            return resultMap;
        } else {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
    }
}
