/*
 * Stand-in for the host platform's licence server. It always refuses: nothing is bought, so every
 * group's total is 0, and no user holds a licence, so every check answers no licence with the
 * notice form as its cancel form. It keeps the assigned counts last reported to it.
 */
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private static volatile Map<Long, Integer> lastAssignCount = new HashMap<>();

    private LicenseServiceHelper() {
    }

    public static int getTotalNumber(String groupId) {
        return 0;
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        List<String> messages = new ArrayList<>();
        messages.add(String.format("User %s holds no licence for %s of app %s.", userId, bizObjId, appId));
        return new LicenseCheckResult(false, buildNoticeFormShowParameter("No licence", messages));
    }

    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> messages) {
        FormShowParameter notice = new FormShowParameter();
        notice.setFormId("bos_licensenotice");
        notice.setCustomParam("title", title);
        notice.setCustomParam("messages", new ArrayList<>(messages));
        notice.getOpenStyle().setShowType(ShowType.Modal);
        return notice;
    }

    public static void updateLicGroupAssignCount(Map<Long, Integer> groupAssignCount) {
        lastAssignCount = new HashMap<>(groupAssignCount);
    }

    /**
     * The counts last reported with updateLicGroupAssignCount, for the host to read.
     */
    public static Map<Long, Integer> getLastAssignCount() {
        return new HashMap<>(lastAssignCount);
    }
}
