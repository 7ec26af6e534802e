/*
 * Serves certificate data for a group through the remote hsbs IHSBSService, sending the group id,
 * filters and paging in one parameter map. It updates assignment data through the hcdm
 * IAdjFileInfoService. calculateUsedCertCount checks the caller whitelist and reuses getRealCount
 * with no filters. getData falls back to an empty hbss_certmember collection. updateBizAssignData
 * calls the remote update only when verifyCertCount returns a map that is not FORBIDDEN.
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

public class HRHCDMCertCalculator implements IHRCertCalculator {

    private static final Log LOGGER = LogFactory.getLog(HRHCDMCertCalculator.class);

    @Override
    public int calculateUsedCertCount(final String groupId) {
        // 校验当前调用类是否在白名单中
        HRCertCalculatorFactory.isAllowedClassName();
        return getRealCount(groupId, null);
    }

    @Override
    public DynamicObjectCollection getData(final String groupId, final List<QFilter> qFilters, final int start, final int limit) {
        LOGGER.info("HRHCDMCertCalculator.getData...groupId={}...qFilters={}...start={}...limit={}", groupId, qFilters, start, limit);
        // Paging is left entirely to the remote getCertData method; start and limit are passed on
        // as given.
        Map<String, Object> param = new HashMap<>(16);
        param.put("groupId", groupId);
        param.put("qFilters", qFilters);
        param.put("start", start);
        param.put("limit", limit);
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc",
                "hsbs", "IHSBSService", "getCertData",
                new Object[] {param});
        DynamicObjectCollection data = (DynamicObjectCollection) result.get("data");
        // A null or empty remote result becomes an empty hbss_certmember collection, so getData
        // never returns null.
        if (data == null || data.size() == 0) {
            return new DynamicObjectCollection(new DynamicObjectType("hbss_certmember"), null);
        }
        return data;
    }

    @Override
    public int getRealCount(final String groupId, final List<QFilter> qFilters) {
        LOGGER.info("HRHCDMCertCalculator.getRealCount...groupId={}...qFilters={}", groupId, qFilters);
        Map<String, Object> param = new HashMap<>(16);
        param.put("groupId", groupId);
        param.put("qFilters", qFilters);
        // 进行远程调用
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc",
                "hsbs", "IHSBSService", "getCertCount",
                new Object[] {param});
        // The count comes back under the data key as an Integer and is unboxed on return.
        return (Integer) result.get("data");
    }

    @Override
    public Map<String, Object> updateBizAssignData(final String groupId) {
        LOGGER.info("HRHCDMCertCalculator.updateBizAssignData...groupId={}", groupId);
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // A null verification result is handled like FORBIDDEN: exeFlag false and no remote call.
        if (null == map || HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            return resultMap;
        }
        resultMap.put("exeFlag", true);
        resultMap.put("msg", "excute hcdm licenseService");
        // Every allowed group id triggers this remote update, and its return value is not
        // inspected.
        HRMServiceHelper.invokeBizService("swc",
                "hcdm", "IAdjFileInfoService", "updateCertDetail",
                new Object[] {groupId});
        return resultMap;
    }
}
