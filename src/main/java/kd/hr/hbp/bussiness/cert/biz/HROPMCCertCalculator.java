/*
 * Computes certificate usage from pbs_certdetail rows, whose pid values are matched against person
 * records. getData joins those pids with current-version hrpi_employee records to list names and
 * employee numbers one page at a time, numbering rows from start + 1. getRealCount counts detail
 * rows directly. When filters are given, it instead counts the rows getData lists with them.
 * updateBizAssignData verifies the group and then calls the opmc pbs license service.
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

/**
 * 组织人员管理云 人力云证书数据计算方案
 *
 */
public class HROPMCCertCalculator implements IHRCertCalculator {

    private static final String KEY_CERT_ENTITY = "pbs_certdetail";
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";


    @Override
    public int calculateUsedCertCount(String groupId) {
        // 校验当前调用类是否在白名单中
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        // 1、建立一个查询条件过滤器
        QFilter groupFilter = QFilter.of("groupid=?",groupId);
        // 2、查询分组下证书明细的pid，再关联人员取姓名和工号
        DataSet pidDataSet = null,personDataSet = null, finish = null;
        // DataSets must be closed, so the finally block releases all three in reverse order of
        // creation, including on the early return below.
        try {
            pidDataSet = QueryServiceHelper.queryDataSet("algokey1", KEY_CERT_ENTITY,
                    "pid", new QFilter[]{groupFilter}, null);
            // When the group has no detail rows, the person query never runs and an empty
            // hbss_certmember collection is returned.
            if (pidDataSet.isEmpty()){
                return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
            }
            // 只取当前版本的人员
            // qFilters must be non-null. The current-version filter is appended to a copy, so the
            // caller's own list is left as it was.
            qFilters = new ArrayList<>(qFilters);
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            personDataSet = QueryServiceHelper.queryDataSet("algokey2", "hrpi_employee",
                    "globalperson,name,empnumber", qFilters.toArray(new QFilter[]{}), null);
            // The inner join keeps only pids that have a matching person, and a pid repeated in
            // the details gives one row per occurrence. limit(start, limit) then skips start
            // joined rows and takes at most limit; for example, start 20 with limit 10 yields rows
            // 21 to 30.
            finish = pidDataSet.join(personDataSet).on("pid", "globalperson").select(new String[0], new String[]{"name","empnumber"}).finish().limit(start, limit);
            // Sequence numbers go on from the offset, so the first row of the page gets start + 1.
            AtomicInteger idx = new AtomicInteger(start);
            while (finish.hasNext()) {
                Row row = finish.next();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
                dObject.set("name", row.getString("name"));
                dObject.set("number", row.getString("empnumber"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                dyoc.add(dObject);
            }
        } finally {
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

        // This also covers a join that matched no person. It returns the typed empty collection
        // instead of the untyped one built above.
        if (dyoc.size() < 1) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        }
        return dyoc;
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        QFilter groupFilter = QFilter.of("groupid=?",groupId);
        // With no extra filters, the result is the number of detail rows in the group, and a
        // repeated pid is counted each time it appears.
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid",
                    new QFilter[]{groupFilter});

            if (ArrayUtils.isEmpty(objects)) {
                return 0;
            }
            // Each pid keeps the number of its detail rows; for example, pids 5, 5, 7 give {5=2, 7=1}.
            Map<Long, Long> pidCounts = Arrays.stream(objects)
                    .collect(Collectors.groupingBy(row -> row.getLong("pid"), Collectors.counting()));

            List<QFilter> filters = new ArrayList();
            filters.add(new QFilter("globalperson", "in", pidCounts.keySet()));
            filters.addAll(qFilters);
            filters.add(new QFilter("iscurrentversion", "=", "1"));

            // The caller's filters apply to hrpi_employee, as they do in getData, and each employee
            // counts once per detail row of its global person, as the join there yields.
            return (int) QueryServiceHelper.query("hrpi_employee", "globalperson",
                    filters.toArray(new QFilter[filters.size()])).stream()
                    .mapToLong(row -> pidCounts.get(row.getLong("globalperson"))).sum();
        }
        return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY,
                new QFilter[]{groupFilter});
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null or FORBIDDEN verification result returns exeFlag false without calling the opmc
        // service.
        if (null == map || HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
        resultMap.put("exeFlag", true);
        resultMap.put("msg", "excute opmc licenseService");
        // The opmc update runs for every allowed group, and its return value is not inspected.
        HRMServiceHelper.invokeBizService("opmc",
                "pbs", "IPBSLicenseService", "updateCertDetail",
                new Object[] {groupId});
        return resultMap;
    }
}
