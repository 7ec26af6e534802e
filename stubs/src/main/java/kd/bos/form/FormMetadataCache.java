/*
 * Stand-in for the host platform: the form configurations the host registered.
 */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static void register(String formId, FormConfig config) {
        CONFIGS.put(formId, config);
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.get(formId);
    }
}
