/*
 * The calculation of one licence group's holders: how many there are, who they are, and the
 * refresh of the business side's assignment data. HRCertCalculatorFactory picks the implementation
 * stored for a group in t_hbss_certinfo.
 */
package kd.hr.hbp.bussiness.cert.biz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 人力云证书数据计算方案
 */
public interface IHRCertCalculator {

    /**
     * 计算分组已占用的许可数量
     */
    int calculateUsedCertCount(String groupId);

    /**
     * 按条件分页获取分组的人员信息
     */
    DynamicObjectCollection getData(String groupId, List<QFilter> qFilters, int start, int limit);

    /**
     * 按条件获取分组的人员数量
     */
    int getRealCount(String groupId, List<QFilter> qFilters);

    /**
     * 规整历史未维护单据关联服务套壳的数据
     */
    Map<String, Object> updateBizAssignData(String groupId);
}
