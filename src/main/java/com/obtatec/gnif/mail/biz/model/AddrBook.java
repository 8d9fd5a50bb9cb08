/*
 * Holds one row, either from the address book or from a mail's recipient list, as a plain bean.
 * Its setters and getters only store and return fields. Every field is a wrapper type, so any of
 * them can be null until it is set.
 */
package com.obtatec.gnif.mail.biz.model;

/**
 * 通讯录，也用作邮件收件人（mailTo表）的数据
 */
public class AddrBook {

	/** 用户ID */
	private Integer userId;
	/** 邮箱地址 */
	private String mailAddr;
	/** 状态（通讯录中0为离职；收件人中0为待发送，201为邮箱地址不存在，202为收件人已离职） */
	private Integer status;
	/** 备注 */
	private String remark;
	/** 邮件ID */
	private Integer mailId;
	/** 邮件类型 */
	private Integer toType;
	/** 发送次数 */
	private Integer sumCount;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getMailAddr() {
		return mailAddr;
	}

	public void setMailAddr(String mailAddr) {
		this.mailAddr = mailAddr;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Integer getMailId() {
		return mailId;
	}

	public void setMailId(Integer mailId) {
		this.mailId = mailId;
	}

	public Integer getToType() {
		return toType;
	}

	public void setToType(Integer toType) {
		this.toType = toType;
	}

	public Integer getSumCount() {
		return sumCount;
	}

	public void setSumCount(Integer sumCount) {
		this.sumCount = sumCount;
	}

}
