/*
 * Stand-in for the host platform: a form's configuration, its entity and its business app.
 */
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;
    private final String bizAppNumber;

    public FormConfig(String entityTypeId, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
