/*
 * A row of t_hbss_certhistoryinfo as HRCertDBUtils reads it: its id and the used count recorded.
 */
package kd.hr.hbp.bussiness.cert.model;

/**
 * 许可占用历史记录
 */
public class HRCertInfo {

	private Long id;

	private Long usedCount;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUsedCount() {
		return usedCount;
	}

	public void setUsedCount(Long usedCount) {
		this.usedCount = usedCount;
	}
}
