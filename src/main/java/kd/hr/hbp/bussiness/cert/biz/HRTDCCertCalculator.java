/*
 * Counts and pages the holders of a certificate group recorded in tdcs_certdetail, and triggers
 * the tdc license service to refresh those details. getData reads the group's pid rows and the
 * current, primary hrpi_employee rows as kd.bos.algo DataSets and joins them in memory. All three
 * DataSets are closed in a finally block on every path. getRealCount with caller filters counts
 * the rows getData lists with them; without filters it counts the group's detail rows.
 * updateBizAssignData gates the remote call on verifyCertCount.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class HRTDCCertCalculator implements IHRCertCalculator {
    private static final Log logger = LogFactory.getLog(HRTDCCertCalculator.class);
    private static final String KEY_CERT_ENTITY = "tdcs_certdetail";
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";

    @Override
    public int calculateUsedCertCount(String groupId) {
        // Null filters select the unfiltered branch of getRealCount, so the used count equals the
        // number of tdcs_certdetail rows in the group.
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        logger.info("getData. groupId={} start={} limit={}", groupId, start, limit);
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        DataSet pidDataSet = null;
        DataSet personDataSet = null;
        DataSet finish = null;

        try {
            QFilter groupFilter = QFilter.of("groupid=?", groupId);
            pidDataSet = QueryServiceHelper.queryDataSet("kd.hr.hbp.bussiness.cert.biz.HRTDCCertCalculator1", KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter}, null);
            // An empty pid result returns early with a typed empty collection. The finally block
            // still closes pidDataSet on this path.
            if (pidDataSet.isEmpty()) {
                return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
            }

            // These are appended to a copy, so the caller's list is left as it was. The employee
            // query itself carries no pid restriction; the join below supplies it.
            qFilters = new ArrayList<>(qFilters);
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            qFilters.add(new QFilter("isprimary", "=", "1"));
            personDataSet = QueryServiceHelper.queryDataSet("kd.hr.hbp.bussiness.cert.biz.HRTDCCertCalculator2", "hrpi_employee", "globalperson,name,empnumber ", qFilters.toArray(new QFilter[0]), null);
            // keep only employees whose global person holds a certificate in this group, then page
            finish = pidDataSet.join(personDataSet).on("pid", "globalperson").select(new String[0], new String[]{"name", "empnumber"}).finish().limit(start, limit);
            // limit(start, limit) takes the row offset itself rather than a page index. With start
            // 40 and limit 20, the 41st to 60th joined rows are returned and numbered 41 to 60.
            // Each detail row that matches an employee yields its own joined row.
            AtomicInteger idx = new AtomicInteger(start);

            while(finish.hasNext()) {
                Row row = finish.next();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
                dObject.set("name", row.getString("name"));
                dObject.set("number", row.getString("empnumber"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                dyoc.add(dObject);
            }
        } finally {
            // Closed in reverse order of creation: the joined result first, then its two inputs.
            // Null checks cover an exception thrown before a DataSet was assigned.
            if (finish != null) {
                finish.close();
            }

            if (personDataSet != null) {
                personDataSet.close();
            }

            if (pidDataSet != null) {
                pidDataSet.close();
            }

        }

        // dyoc was built without a type, so an empty page is replaced with a collection typed as
        // hbss_certmember, matching the early return above.
        if (dyoc.size() < 1) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        } else {
            return dyoc;
        }
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
            if (ArrayUtils.isEmpty(objects)) {
                return 0;
            } else {
                Map<Long, Long> pidCounts = Arrays.stream(objects).collect(Collectors.groupingBy(row -> row.getLong("pid"), Collectors.counting()));
                List<QFilter> filters = new ArrayList<>();
                // The employees getData joins, each counted once per detail row of its global
                // person, as the join there yields.
                filters.add(new QFilter("globalperson", "in", pidCounts.keySet()));
                filters.addAll(qFilters);
                filters.add(new QFilter("iscurrentversion", "=", "1"));
                filters.add(new QFilter("isprimary", "=", "1"));
                return (int) QueryServiceHelper.query("hrpi_employee", "globalperson", filters.toArray(new QFilter[filters.size()])).stream()
                        .mapToLong(row -> pidCounts.get(row.getLong("globalperson"))).sum();
            }
        } else {
            // Unfiltered branch: the count is of detail rows, so a pid listed more than once in
            // the group counts more than once.
            return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY, new QFilter[]{groupFilter});
        }
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        logger.info("updateBizAssignData.");
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null map is handled like FORBIDDEN: exeFlag is false, no remote call is made, and the
        // message still names FORBIDDEN.
        if (null != map && !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute hrti licenseService");
            // Only the group id is passed, and the call's result is not inspected. An exception
            // from it propagates out before resultMap is returned.
            HRMServiceHelper.invokeBizService("tdc", "tdcs", "ITDCSLicenseService", "updateCertDetail", new Object[]{groupId});
            return resultMap;
        } else {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
    }
}
