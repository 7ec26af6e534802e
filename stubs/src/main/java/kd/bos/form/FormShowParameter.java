/*
 * Stand-in for the host platform: the parameters a form is opened with.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain holder of form-open settings. getFormConfig looks the form id up in FormMetadataCache,
 * so it is null unless the host registered that id.
 */
public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String checkRightAppId;
    private boolean showTitle = true;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(getFormId());
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
