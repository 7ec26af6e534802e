/*
 * Counts and pages the holders of a certificate group recorded in tsirm_certdetail, and triggers
 * the tsc license service to refresh those details. getData loads the group's pid rows and the
 * current, primary hrpi_employee rows as DataSets, inner-joins them on pid equal to globalperson,
 * and slices the result by row offset. It then builds hbss_certmember rows and releases every
 * DataSet in a finally block. getRealCount counts the rows getData lists when filters are supplied
 * and raw detail rows when they are not; calculateUsedCertCount uses the latter.
 * updateBizAssignData asks verifyCertCount first and reports the outcome through exeFlag and msg.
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

public class HRTSCCertCalculator implements IHRCertCalculator {
    private static final Log logger = LogFactory.getLog(HRTSCCertCalculator.class);
    private static final String KEY_CERT_ENTITY = "tsirm_certdetail";
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";

    @Override
    public int calculateUsedCertCount(String groupId) {
        logger.info("calculateUsedCertCount. groupId={}", groupId);
        // The factory check precedes the count. Null filters make getRealCount count
        // tsirm_certdetail rows for the group.
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        logger.info("getData. groupId={} start={} limit={}", groupId, start, limit);
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        DataSet pidDataSet = null;
        DataSet employeeDataSet = null;
        DataSet finish = null;

        try {
            QFilter groupFilter = QFilter.of("groupid=?", groupId);
            pidDataSet = QueryServiceHelper.queryDataSet("kd.hr.hbp.bussiness.cert.biz.HRTSCCertCalculator1", KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter}, null);
            // With no detail rows there is nothing to join, so a typed empty collection is
            // returned at once. The finally block still closes pidDataSet.
            if (pidDataSet.isEmpty()) {
                return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
            }

            // Added to a copy, so the list the caller passed is left as it was. The primary flag is
            // compared with the string "1" here.
            qFilters = new ArrayList<>(qFilters);
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            qFilters.add(new QFilter("isprimary", "=", "1"));
            employeeDataSet = QueryServiceHelper.queryDataSet("kd.hr.hbp.bussiness.cert.biz.HRTSCCertCalculator2", "hrpi_employee", "globalperson,name,empnumber", qFilters.toArray(new QFilter[0]), null);
            // keep only employees whose global person holds a certificate in this group, then page
            finish = pidDataSet.join(employeeDataSet).on("pid", "globalperson").select(new String[0], new String[]{"name", "empnumber"}).finish().limit(start, limit);
            // The numbering picks up after the offset. With start 0 and limit 15, up to 15 rows
            // are numbered 1 to 15. A pid with several detail rows yields several joined rows.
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
            // The joined DataSet is closed before the two it was built from. The null checks cover
            // failures before assignment.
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

        // dyoc has no type of its own, so an empty page is swapped for a collection typed as
        // hbss_certmember, matching the early return.
        if (dyoc.size() < 1) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        } else {
            return dyoc;
        }
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        logger.info("getRealCount.");
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        // A null or empty list takes the plain detail-row count below. Any filter at all switches
        // to counting hrpi_globalperson records.
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
            // A group with no detail rows returns 0 without querying global persons.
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
                return (int) QueryServiceHelper.query("hrpi_employee", "globalperson", filters.toArray(new QFilter[0])).stream()
                        .mapToLong(row -> pidCounts.get(row.getLong("globalperson"))).sum();
            }
        } else {
            return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY, new QFilter[]{groupFilter});
        }
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        logger.info("updateBizAssignData. groupId={}", groupId);
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // Both a null map and a FORBIDDEN infoType fall to the else branch. There exeFlag is false
        // and no service is called.
        if (null != map && !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute tsrbd licenseService");
            // The remote call runs after the result map is filled. An exception from it propagates
            // instead of the map being returned.
            HRMServiceHelper.invokeBizService("tsc", "tsirm", "ITSIRMLicenseService", "updateCertDetail", new Object[]{groupId});
            return resultMap;
        } else {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
    }
}
