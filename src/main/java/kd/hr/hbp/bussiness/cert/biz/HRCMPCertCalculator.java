/*
 * Serves certificate data for a group by sending every query to the remote hsbs service
 * IHSBSService through HRMServiceHelper.invokeBizService, with the arguments packed into one
 * parameter map. calculateUsedCertCount checks the caller whitelist and then reuses getRealCount
 * with no filters. getData pages through the remote rows and returns an empty hbss_certmember
 * collection when nothing comes back. updateBizAssignData first asks
 * HRCertCommonHelper.verifyCertCount whether the group is allowed, and only then can it start a
 * remote detail update.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

/**
 * 通过远程服务计算证书数据
 */
final class HRCMPCertCalculator implements IHRCertCalculator {
    private static final Log LOGGER = LogFactory.getLog(HRCMPCertCalculator.class);

    @Override
    public int calculateUsedCertCount(final String groupId) {
        // 校验当前调用类是否在白名单中
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(final String groupId, final List<QFilter> qFilters, final int start, final int limit) {
        LOGGER.info("HRCMPCertCalculator.getData...groupId={}...qFilters={}...start={}...limit={}", groupId, qFilters, start, limit);
        // The remote getCertData method gets one map argument with the keys groupId, qFilters,
        // start and limit. Paging is left to the remote side, and start and limit are passed on
        // unchanged.
        Map<String, Object> param = new HashMap<>(16);
        param.put("groupId", groupId);
        param.put("qFilters", qFilters);
        param.put("start", start);
        param.put("limit", limit);
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc",
                "hsbs", "IHSBSService", "getCertData",
                new Object[] {param});
        DynamicObjectCollection data = (DynamicObjectCollection) result.get("data");
        // A null or empty remote result is replaced by an empty collection typed hbss_certmember,
        // so callers always get a non-null collection with a known entity type.
        if (data == null || data.size() == 0) {
            return new DynamicObjectCollection(new DynamicObjectType("hbss_certmember"), null);
        }
        return data;
    }

    @Override
    public int getRealCount(final String groupId, final List<QFilter> qFilters) {
        LOGGER.info("HRCMPCertCalculator.getRealCount...groupId={}...qFilters={}", groupId, qFilters);
        Map<String, Object> param = new HashMap<>(16);
        param.put("groupId", groupId);
        param.put("qFilters", qFilters);
        // 进行远程调用
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc",
                "hsbs", "IHSBSService", "getCertCount",
                new Object[] {param});
        // The remote getCertCount result carries the count under the data key as an Integer, and
        // it is unboxed on return.
        return (Integer) result.get("data");
    }

    @Override
    public Map<String, Object> updateBizAssignData(final String groupId) {
        LOGGER.info("HRCMPCertCalculator.updateBizAssignData...groupId={}", groupId);
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null verification map is handled the same as FORBIDDEN: exeFlag false is returned and
        // no remote update is made.
        if (null == map || HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
        resultMap.put("exeFlag", true);
        resultMap.put("msg", "excute licenseService");
        // Only group 518 triggers the remote updateCertDetail call, and its return value is not
        // inspected. Every other group returns exeFlag true without any remote update.
        switch (groupId) {
            case "518":
                HRMServiceHelper.invokeBizService("swc",
                "hsbs", "IHSBSService", "updateCertDetail",
                new Object[] {groupId});
            break;
            default  :
            break;
        }
        return resultMap;
    }
}
