/*
 * The bands of a licence group's usage, carried as infoType in results and warning rows. The names
 * that HRCertNoticeTypeEnum shares are the same strings, so an infoType is a valid notice type.
 */
package kd.hr.hbp.bussiness.cert;

/**
 * 许可占用提示类型
 */
public enum HRCertPromptInfoTypeEnum {
    NORMAL("normal"),
    WARNING("warning"),
    EXCEED("exceed"),
    FORBIDDEN("forbidden");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
