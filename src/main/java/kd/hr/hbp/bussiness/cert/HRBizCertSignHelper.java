/*
 * Signs data through HRCertUtils.getSignData, but each public entry point first passes a fixed set
 * of caller class names to HRCertUtils.isAllowedClassName. The array overload validates its two
 * inputs and then signs the data and salt pairs position by position.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 对数据签名
 */
public final class HRBizCertSignHelper {

    /**
     * These are fully qualified class names checked by HRCertUtils.isAllowedClassName in both
     * overloads before any signing. Allowing a new caller means adding its exact name here.
     */
    private static final Set<String> allowedClassNameSet = ImmutableSetUtil.of(
            "kd.hr.hpfs.business.service.cert.HRLicenseRecordManager",
            "kd.hr.hpfs.business.application.service.cert.impl.LicenseCertApplicationServiceImpl",
            "kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper",
            "kd.sit.sitbp.business.servicehelper.SITCertCommonHelper",
            "kd.wtc.wtbs.business.license.WTCCertCommonHelper",
            "kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper",
            "kd.tsc.tsirm.business.license.TSIRMCertCommonHelper",
            "kd.opmc.pbs.business.license.PBSCertCommonHelper",
            "kd.sihc.soebs.business.domain.cert.impl.SIHCCertDomainServiceImpl",
            // 测试类
            "kd.hr.hbp.unittest.business.cert.HRCertCommonHelperTest");

    /**
     * 对数据签名
     * @param data 源数据
     * @param salt 盐值
     * @return 签名结果
     */
    public static String getSignData(String data, String salt) throws KDBizException {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        return HRCertUtils.getSignData(data, salt);
    }


    /**
     * 对数据签名
     * @param datas 源数据
     * @param salts 盐值
     * @return 签名结果，与源数据一一对应
     */
    public static String[] getSignData(String[] datas, String[] salts) throws KDBizException {
        // The caller check runs before the argument checks, so isAllowedClassName sees an outside
        // caller even when both arrays are null.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        if (datas == null || salts == null) {
            throw new KDBizException("the input datas or salts is null");
        }
        // Data and salt are paired by index. For example, three datas with two salts is rejected
        // rather than signed in part.
        if (datas.length != salts.length) {
            throw new KDBizException("the length of the datas and the salts are not equal.");
        }

        String[] results = new String[datas.length];
        for (int idx = 0; idx < datas.length; idx++) {
            // Each element is signed on its own, so results[i] belongs to datas[i] and salts[i]. A
            // failure partway through propagates, so no partial array is returned.
            results[idx] = HRCertUtils.getSignData(datas[idx], salts[idx]);
        }

        return results;
    }
}
