/*
 * Reads the calculator class name stored for each license group through HRCertDBUtils, decodes
 * each name with decode4Cache, and returns them in a new map keyed by group id. Only
 * HRCertCalculatorFactory passes the caller check.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 获取证书计算的类
 */
public final class HRCertCalClassLoader {

    private static final Set<String> allowedClassNameSet = ImmutableSetUtil.of(
            "kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory"
    );


    /**
     * 查询已经使用过的分组计算类
     * @return 分组calculator实例对应的全路径类名
     */
    public static Map<String,String> getGroupUsedCalClass(){
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        Map<String, String> groupCalClassSrcMap = HRCertDBUtils.getGroupUsedCalClass();

        Map<String,String> groupCalClassMap = new HashMap<>(16);
        groupCalClassSrcMap.forEach((groupId,calClassName) -> {
            // The decoded class name is stored in place of the encoded form. The map read from
            // HRCertDBUtils is only iterated, not changed.
            groupCalClassMap.put(groupId, HRCertUtils.decode4Cache(calClassName));
        });
        return groupCalClassMap;
    }
}
