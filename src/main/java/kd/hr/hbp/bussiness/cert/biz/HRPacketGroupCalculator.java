/*
 * Gives a group a calculator that does no work: counts are always zero, no whitelist check is
 * made, and getData and updateBizAssignData return null rather than empty objects, so callers must
 * handle null.
 */
package kd.hr.hbp.bussiness.cert.biz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 空实现，各方法只返回默认值
 */
public class HRPacketGroupCalculator implements IHRCertCalculator {
    @Override
    public int calculateUsedCertCount(String groupId) {
        return 0;
    }

    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit) {
        return null;
    }

    @Override
    public int getRealCount(String groupId, List<QFilter> qFilters) {
        return 0;
    }

    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        return null;
    }
}
