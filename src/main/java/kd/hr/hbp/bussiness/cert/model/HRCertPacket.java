/*
 * Holds its own group fields via HRCertGroup, plus a list of member groups.
 */
package kd.hr.hbp.bussiness.cert.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 套餐对象,包含套餐基本信息和套餐的明细
 */
public class HRCertPacket extends HRCertGroup {

	private List<HRCertGroup> hasGroups = new ArrayList<HRCertGroup>(5);

	public List<HRCertGroup> getHasGroups() {
		return hasGroups;
	}

	/**
	 * Keeps the caller's list itself, not a copy; null replaces the default empty list.
	 */
	public void setHasGroups(List<HRCertGroup> hasGroups) {
		this.hasGroups = hasGroups;
	}
}
