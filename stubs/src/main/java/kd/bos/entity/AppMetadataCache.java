/*
 * Stand-in for the host platform: the app metadata the host registered.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    public static void register(String app, AppInfo appInfo) {
        APPS.put(app, appInfo);
    }

    public static AppInfo getAppInfo(String app) {
        return APPS.get(app);
    }
}
