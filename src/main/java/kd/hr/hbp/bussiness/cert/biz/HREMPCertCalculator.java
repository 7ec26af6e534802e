/*
 * Counts and lists certificate users as employees with a current, primary, non-quit assignment,
 * read from hrpi_empposorgrel. Every query goes through getFilters, which combines a fixed set of
 * status conditions with an optional custom filter on employee number. getData turns each
 * relation's employee into an hbss_certmember row holding name, number and a running sequence
 * number. updateBizAssignData checks the group with HRCertCommonHelper.verifyCertCount and then
 * calls the hpfs license service.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 按在职主任职员工计算证书数据
 */
final class HREMPCertCalculator implements IHRCertCalculator {
    private static final String ENTITYNAME = "hrpi_empposorgrel";
    private static final String KEY_ENTITY_CERTGROUPMEMBER = "hbss_certmember";
    /**
     * 数据查询服务
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITYNAME);

    private static final String KEY_SEQNUMBER = "seqnumber";

    @Override
    public int calculateUsedCertCount(final String groupId) {
        // 校验当前调用类是否在白名单中
        HRCertCalculatorFactory.isAllowedClassName();
        // The group id is not used here. The count covers every relation that passes the default
        // filters, so every group served by this class gets the same count.
        return SERVICE_HELPER.count(ENTITYNAME, getFilters());
    }

    @Override
    public DynamicObjectCollection getData(final String groupId, final List<QFilter> qFilters, int start, int limit) {
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // start / limit turns an offset into the page index the load call takes; for example,
        // start 40 with limit 20 loads page 2. limit must be non-zero. An offset that is not a
        // multiple of limit is rounded down to a page boundary: start 45 with limit 20 still loads
        // from row 40.
        DynamicObject[] primaryEmployeeArray =
                BusinessDataServiceHelper.load(ENTITYNAME, "employee", getFilters(qFilters), "number", start / limit,
                        limit);
        if (HRArrayUtils.isEmpty(primaryEmployeeArray)) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITY_CERTGROUPMEMBER), null);
        }
        // The AtomicInteger gives the lambda a counter it can change. Sequence numbers go on from
        // start, so the first row of a page gets start + 1. Relations without an employee are
        // skipped and do not use up a number.
        AtomicInteger idx = new AtomicInteger(start);
        Arrays.stream(primaryEmployeeArray).forEach(emporgRel -> {
            DynamicObject employeeDy = emporgRel.getDynamicObject("employee");
            if (!HRObjectUtils.isEmpty(employeeDy)) {
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY_CERTGROUPMEMBER);
                dObject.set("name", employeeDy.getString("name"));
                dObject.set("number", employeeDy.getString("empnumber"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                doc.add(dObject);
            }
        });
        return doc;
    }

    @Override
    public int getRealCount(final String groupId, final List<QFilter> qFilters) {
        // As in calculateUsedCertCount, groupId is ignored; only the custom filters change the
        // result.
        return SERVICE_HELPER.count(ENTITYNAME, getFilters(qFilters));
    }

    /**
     * 返回默认查询条件
     */
    private QFilter[] getFilters() {
        return getFilters(null);
    }

    private QFilter[] getFilters(List<QFilter> custFilters) {
        List<QFilter> filters = new ArrayList<>();
        // The fixed conditions keep only relations that are current, undeleted, non-quit and
        // primary. The post category and assignment org type must both equal 1010, and the
        // assignment must be primary and undeleted.
        filters.add(new QFilter("isquitassignment", "=", Boolean.FALSE));
        filters.add(new QFilter("iscurrentdata", "=", Boolean.TRUE));
        filters.add(new QFilter("isdeleted", "=", Boolean.FALSE));
        filters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("postype.postcategory", "=", 1010L));
        filters.add(new QFilter("assignment.isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("assignment.orgtype", "=", 1010L));
        filters.add(new QFilter("assignment.isdeleted", "=", Boolean.FALSE));
        // This join keeps only employees that have a current hrpi_empentrel record marked as
        // hired.
        filters.add(QFilter.join("employee", "hrpi_empentrel.employee",
                new QFilter("hrpi_empentrel.ishired", "=", Boolean.TRUE).and("hrpi_empentrel.iscurrentdata", "=",
                        Boolean.TRUE)));
        filters.add(new QFilter("employee.iscurrentversion", "=", "1"));
        filters.add(new QFilter("employee.datastatus", "=", "1"));
        filters.add(new QFilter("employee.isprimary", "=", Boolean.TRUE));
        filters.add(new QFilter("employee.isdeleted", "=", Boolean.FALSE));
        if (null != custFilters && !custFilters.isEmpty()) {
            // 自定义条件的值形如 "属性#值"，目前只支持按工号过滤
            custFilters.forEach(qft -> {
                // Only each custom filter's value is read; its field and operator are ignored. The
                // value is split on #, and values with fewer than two parts are skipped. For
                // example, number#A01 becomes an ftlike match of A01 on employee.empnumber, while
                // any property other than number is dropped without an error.
                String[] value = HRStringUtils.split(qft.getValue().toString(), "#");
                if (value.length < 2) {
                    return;
                }
                String property = value[0];
                if (HRStringUtils.equals(property, "number")) {
                    filters.add(new QFilter("employee.empnumber", "ftlike", value[1]));
                }
            });
        }
        return filters.toArray(new QFilter[0]);
    }

    @Override
    public Map<String, Object> updateBizAssignData(final String groupId) {
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A FORBIDDEN result stops before the hpfs call and returns exeFlag false.
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
        resultMap.put("exeFlag", true);
        resultMap.put("msg", "excute corehr licenseService");
        // exeFlag true is set before this call runs, and the call's return value is not inspected.
        HRMServiceHelper.invokeHRService("hpfs", "IHPFSLicenseService", "updateLicenseSign", new Object[] {groupId});
        return resultMap;
    }
}
