/*
 * The notice types of HRCertCommonHelper.getFormShowParameter, named as the matching
 * HRCertPromptInfoTypeEnum bands.
 */
package kd.hr.hbp.bussiness.cert;

/**
 * 许可校验通知类型
 */
public enum HRCertNoticeTypeEnum {
    WARNING("warning"),
    EXCEED("exceed"),
    FORBIDDEN("forbidden");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
