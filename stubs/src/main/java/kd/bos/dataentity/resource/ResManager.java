/*
 * Stand-in for the host platform: localized text. It answers the given text, formatted with its
 * params when params are given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... params) {
        return params == null || params.length == 0 ? text : String.format(text, params);
    }
}
