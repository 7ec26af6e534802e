/*
 * Stand-in for the host platform: the current session and the show parameters of its open pages.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, FormShowParameter> pages = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * Records an open page under its page id.
     */
    public void put(FormShowParameter showParameter) {
        pages.put(showParameter.getPageId(), showParameter);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }
}
