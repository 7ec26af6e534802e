/*
 * Holds license constants: group ids with their numbers, packet ids with their numbers, output key
 * names, threshold ratios, and id sets. HRCertCommonHelper iterates GROUP_ID_SET and PACKET_ID_SET
 * to build its group and packet lists. Ids and numbers are paired by name, such as
 * HR_EMP_CERT_GROUP_ID with HR_EMP_CERT_GROUP_NUMBER.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * hr许可公共类变量
 */
public interface HRCertConstant {

    // 组-列表
    String HR_EMP_CERT_GROUP_ID = "517";
    String HR_CMP_CERT_GROUP_ID = "518";
    String HR_WTC_CERT_GROUP_ID = "550";
    String HR_TSC_CERT_GROUP_ID = "583"; // 次级组
    String HR_TDC_CERT_GROUP_ID = "582"; // 次级组
    String HR_HCDM_CERT_GROUP_ID = "580"; // 次级组
    String HR_OPMC_CERT_GROUP_ID = "662";
    String HR_SIHC_CERT_GROUP_ID = "672";

    // 套壳id
    String HR_PACKET_CERT_GROUP_ID = "2352303110838348800";
    String HR_PACKET_CERT_GROUP_NUMBER = "HR_BCS_KIT";
    String HR_ADVANCE_PACKET_CERT_GROUP_ID = "2352303797898899456";
    String HR_DVANCE_PACKET_CERT_GROUP_NUMBER = "HR_ACS_KIT";
    String HRTDC_PACKET_CERT_GROUP_ID = "2352305478581678080";
    String HRTDC_PACKET_CERT_GROUP_NUMBER = "HR_TDC_KIT";
    String HROPMC_PACKET_CERT_GROUP_ID = "2352306265022066688";
    String HROPMC_PACKET_CERT_GROUP_NUMBER = "HR_OPMC_KIT";
    String HRSIHC_PACKET_CERT_GROUP_ID = "2352307334200487936";
    String HRSIHC_PACKET_CERT_GROUP_NUMBER = "HR_SIHC_KIT";

    // 编码-列表
    String HR_EMP_CERT_GROUP_NUMBER = "HR_CORE";
    String HR_CMP_CERT_GROUP_NUMBER = "HR_PAYROLL"; // 组编码-业务组
    String HR_WTC_CERT_GROUP_NUMBER = "HR_WTC";
    String HR_TSC_CERT_GROUP_NUMBER = "HR_TSIRM"; // 组编码-次级组
    String HR_TDC_CERT_GROUP_NUMBER = "HR_TDC";
    String HR_HCDM_CERT_GROUP_NUMBER = "HR_HCDM";
    String HR_OPMC_CERT_GROUP_NUMBER = "HR_OPMC";
    String HR_SIHC_CERT_GROUP_NUMBER = "HR_SIHC";

    // output
    String INFO_TYPE = "infoType";
    String MESSAGE = "message";
    String TOTAL_COUNT = "totalCount";
    String USED_COUNT = "usedCount";
    String GROUP_NAME = "groupName";
    String SHOW_MESSAGE = "showMessage";

    // 百分比
    String THRESHOLD_WARNING = "0.9"; // 预警的比重
    String CREDIBLE_RATIO = "0.1"; // 在有效期范围定的可信比

    /**
     * Guava's newHashSet returns a mutable, unordered HashSet, so the interface field stays
     * modifiable at runtime, and iteration order is not the order written here.
     */
    Set<String> GROUP_ID_SET = Sets.newHashSet(HR_CMP_CERT_GROUP_ID, HR_EMP_CERT_GROUP_ID, HR_TSC_CERT_GROUP_ID,
            HR_TDC_CERT_GROUP_ID, HR_HCDM_CERT_GROUP_ID, HR_OPMC_CERT_GROUP_ID, HR_SIHC_CERT_GROUP_ID, HR_WTC_CERT_GROUP_ID);
    Set<String> GROUP_NUMBER_SET = Sets.newHashSet(HR_CMP_CERT_GROUP_NUMBER, HR_EMP_CERT_GROUP_NUMBER, HR_TSC_CERT_GROUP_NUMBER,
            HR_TDC_CERT_GROUP_NUMBER, HR_HCDM_CERT_GROUP_NUMBER, HR_OPMC_CERT_GROUP_NUMBER, HR_SIHC_CERT_GROUP_NUMBER, HR_WTC_CERT_GROUP_NUMBER);
    /**
     * The anonymous LinkedHashSet subclass keeps insertion order; the second add of
     * HR_PACKET_CERT_GROUP_ID leaves the set at five ids with that id still first.
     */
    Set<String> PACKET_ID_SET = new LinkedHashSet<String>() {
        {
            // 所有套壳ID
            add(HR_PACKET_CERT_GROUP_ID);
            add(HR_ADVANCE_PACKET_CERT_GROUP_ID);
            add(HRTDC_PACKET_CERT_GROUP_ID);
            add(HROPMC_PACKET_CERT_GROUP_ID);
            add(HRSIHC_PACKET_CERT_GROUP_ID);

            add(HR_PACKET_CERT_GROUP_ID);
        }
    };
    Set<String> PACKET_NUMBER_SET = Sets.newHashSet(HR_PACKET_CERT_GROUP_NUMBER, HR_DVANCE_PACKET_CERT_GROUP_NUMBER,
            HRTDC_PACKET_CERT_GROUP_NUMBER, HROPMC_PACKET_CERT_GROUP_NUMBER, HRSIHC_PACKET_CERT_GROUP_NUMBER);

    // 测试环境-HR2-APPID
    Set<String> TEST2_APP_ID_SET = Sets.newHashSet("326PLYR3VT8A", "32JI3EMG6IDK", "1W6FQ9DP=KX3"
            , "23I=0+6+0DLX", "250E313JJAPH", "2IXTB4SBW0QV", "23I=2OCSI59N", "32J2T2KEXE6T");
    // 测试环境-HR3-APPID
    Set<String> TEST3_APP_ID_SET = Sets.newHashSet("2+TXFE9NU13A");
}
