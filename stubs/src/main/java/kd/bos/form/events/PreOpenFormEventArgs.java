/*
 * Stand-in for the host platform: the event before a form opens, which a plug-in may cancel.
 */
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

/**
 * Plain holder of the cancel flag, its message and a cancel form parameter.
 */
public class PreOpenFormEventArgs {

    private boolean cancel;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
