/*
 * Stand-in for the host platform: the app id of a form or of an app number, as the host registered
 * them.
 */
package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BizAppServiceHelp {

    private static final Map<String, String> APP_ID_BY_FORM = new ConcurrentHashMap<>();
    private static final Map<String, String> APP_ID_BY_APP_NUMBER = new ConcurrentHashMap<>();

    private BizAppServiceHelp() {
    }

    public static void registerForm(String formNumber, String appId) {
        APP_ID_BY_FORM.put(formNumber, appId);
    }

    public static void registerApp(String appNumber, String appId) {
        APP_ID_BY_APP_NUMBER.put(appNumber, appId);
    }

    public static String getAppIdByFormNum(String formNumber) {
        return APP_ID_BY_FORM.get(formNumber);
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return APP_ID_BY_APP_NUMBER.get(appNumber);
    }
}
