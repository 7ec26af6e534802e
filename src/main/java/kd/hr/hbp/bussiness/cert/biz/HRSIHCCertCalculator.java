/*
 * Counts and lists the holders of a certificate group whose detail rows live in soebs_certdetail,
 * and asks the sihc license service to refresh those details. Both getData and the filtered branch
 * of getRealCount start the same way. They load the group's pid values, reduce them to a distinct
 * set, and then query hrpi_employee for current, primary records whose globalperson is in that
 * set. calculateUsedCertCount is getRealCount with no filters, which counts detail rows directly.
 * updateBizAssignData calls the remote service only when verifyCertCount does not report
 * FORBIDDEN.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class HRSIHCCertCalculator implements IHRCertCalculator {
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    private static final String KEY_SEQNUMBER = "seqnumber";
    private static final String KEY_CERT_ENTITY = "soebs_certdetail";

    @Override
    public int calculateUsedCertCount(String groupId) {
        // The factory check runs before any counting. Passing null filters then selects the plain
        // detail-row count branch of getRealCount.
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection dyoc = new DynamicObjectCollection();
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        // Only the pid field is loaded. A group with no detail rows returns at once with an empty
        // collection typed as hbss_certmember, so callers always get a typed result.
        DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
        if (ArrayUtils.isEmpty(objects)) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        } else {
            Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
            // These three filters are appended to a copy, so the caller's own list is left as it
            // was.
            qFilters = new ArrayList<>(qFilters);
            qFilters.add(new QFilter("globalperson", "in", pidSet));
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            qFilters.add(new QFilter("isprimary", "=", true));
            // start / limit turns the row offset into a page index
            DynamicObject[] personObjs = BusinessDataServiceHelper.load("hrpi_employee", "name,empnumber", qFilters.toArray(new QFilter[qFilters.size()]), "", start / limit, limit);
            if (ArrayUtils.isEmpty(personObjs)) {
                return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
            } else {
                // Seqnumber continues from the row offset. With start 20 and limit 10, page 2 is
                // loaded and its rows are numbered 21 to 30. An AtomicInteger is used because the
                // lambda cannot change a local int.
                AtomicInteger idx = new AtomicInteger(start);
                Arrays.stream(personObjs).forEach(row -> {
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
                    dObject.set("name", row.getString("name"));
                    dObject.set("number", row.getString("empnumber"));
                    dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                    dyoc.add(dObject);
                });
                return dyoc;
            }
        }
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        // Without extra filters the result is the number of detail rows in the group, so a pid
        // with several rows counts several times. With filters it is the number of matching
        // employee records.
        if (qFilters != null && qFilters.size() > 0) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(KEY_CERT_ENTITY, "pid", new QFilter[]{groupFilter});
            if (ArrayUtils.isEmpty(objects)) {
                return 0;
            } else {
                Set<Long> pidSet = Arrays.stream(objects).map(row -> row.getLong("pid")).collect(Collectors.toSet());
                // A fresh list is built, so the caller's filters are combined without the caller's
                // list being changed.
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("globalperson", "in", pidSet));
                filters.add(new QFilter("iscurrentversion", "=", "1"));
                filters.add(new QFilter("isprimary", "=", true));
                filters.addAll(qFilters);
                return ORM.create().count("BusinessDataServiceHelper_count", "hrpi_employee", filters.toArray(new QFilter[filters.size()]));
            }
        } else {
            return ORM.create().count("BusinessDataServiceHelper_count", KEY_CERT_ENTITY, new QFilter[]{groupFilter});
        }
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // Any infoType other than FORBIDDEN, including a missing one, lets the update run.
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        } else {
            // exeFlag is set before the remote call. If invokeBizService throws, the exception
            // propagates and this map is never returned.
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute sihc licenseService");
            HRMServiceHelper.invokeBizService("sihc", "soebs", "ISIHCLicenseService", "updateCertDetail", new Object[]{groupId});
            return resultMap;
        }
    }
}
