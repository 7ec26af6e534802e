/*
 * Stand-in for the other HR apps' licence services (updateCertDetail, updateLicenseSign): each
 * records the group ids it was asked to refresh, for the host to read.
 */
package kd.hr.hbp.business.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

public class CertDetailRefreshService {

    private static final List<String> REFRESHED = new ArrayList<>();

    private final String serviceName;

    public CertDetailRefreshService(String serviceName) {
        this.serviceName = serviceName;
    }

    public void updateCertDetail(String groupId) {
        record("updateCertDetail", groupId);
    }

    public void updateLicenseSign(String groupId) {
        record("updateLicenseSign", groupId);
    }

    protected void record(String method, String groupId) {
        synchronized (REFRESHED) {
            REFRESHED.add(serviceName + "." + method + "(" + groupId + ")");
        }
    }

    /**
     * Every refresh asked for so far, as "cloud/app/service.method(groupId)".
     */
    public static List<String> getRefreshed() {
        synchronized (REFRESHED) {
            return new ArrayList<>(REFRESHED);
        }
    }
}
