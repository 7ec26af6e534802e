/*
 * Stand-in for the host platform: the context of an early-warning run, with the warning rows.
 */
package kd.bos.entity.earlywarn;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EarlyWarnContext {

    private DynamicObjectCollection warnDataList = new DynamicObjectCollection();

    public DynamicObjectCollection getWarnDataList() {
        return warnDataList;
    }

    public void setWarnDataList(DynamicObjectCollection warnDataList) {
        this.warnDataList = warnDataList;
    }
}
