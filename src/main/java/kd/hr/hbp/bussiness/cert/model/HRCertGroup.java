/*
 * A licence group with its counts, percentages and usage message. Sorting puts the most used
 * first, by usedPctDetail; a group without one sorts as unused.
 */
package kd.hr.hbp.bussiness.cert.model;

import java.math.BigDecimal;

/**
 * 许可分组对象
 */
public class HRCertGroup implements Comparable<HRCertGroup> {

	/**
	 * The licence group id, also the key the tests use to pick groups out of the overview list.
	 */
	private String groupId;

	private String groupName;

	private int usedNumber;

	private int totalNumber;

	private int allowedOverPct;

	private int warningNumber;

	/**
	 * usedPct and usedPctDetail have setters only, and usedPctDetail is the field that orders
	 * groups.
	 */
	private int usedPct;

	private BigDecimal usedPctDetail;

	/**
	 * One of the HRCertPromptInfoTypeEnum names, such as normal or exceed.
	 */
	private String groupInfoType;

	private String groupUsedMsg;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getUsedNumber() {
		return usedNumber;
	}

	public void setUsedNumber(int usedNumber) {
		this.usedNumber = usedNumber;
	}

	public int getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(int totalNumber) {
		this.totalNumber = totalNumber;
	}

	public int getAllowedOverPct() {
		return allowedOverPct;
	}

	public void setAllowedOverPct(int allowedOverPct) {
		this.allowedOverPct = allowedOverPct;
	}

	public int getWarningNumber() {
		return warningNumber;
	}

	public void setWarningNumber(int warningNumber) {
		this.warningNumber = warningNumber;
	}

	public void setUsedPct(int usedPct) {
		this.usedPct = usedPct;
	}

	public void setUsedPctDetail(BigDecimal usedPctDetail) {
		this.usedPctDetail = usedPctDetail;
	}

	public String getGroupInfoType() {
		return groupInfoType;
	}

	public void setGroupInfoType(String groupInfoType) {
		this.groupInfoType = groupInfoType;
	}

	public String getGroupUsedMsg() {
		return groupUsedMsg;
	}

	public void setGroupUsedMsg(String groupUsedMsg) {
		this.groupUsedMsg = groupUsedMsg;
	}

	/**
	 * 占用比例高的排在前面
	 */
	@Override
	public int compareTo(HRCertGroup other) {
		// A missing detail counts as zero, so an unset group sorts after any group with a positive
		// share.
		BigDecimal mine = usedPctDetail == null ? BigDecimal.ZERO : usedPctDetail;
		BigDecimal theirs = other.usedPctDetail == null ? BigDecimal.ZERO : other.usedPctDetail;
		// The arguments are swapped to sort in descending order: with 0.95 for other and 0.80
		// here, theirs.compareTo(mine) is positive, so other comes first. BigDecimal.compareTo
		// ignores scale, so 1.0 and 1.00 tie.
		return theirs.compareTo(mine);
	}
}
