/*
 * Stand-in for the host platform: how an entity's permissions are controlled.
 */
package kd.bos.entity;

public class PermissionControlType {

    private final boolean anonymousUserControl;

    public PermissionControlType(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }

    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }
}
