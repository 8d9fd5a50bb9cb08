/*
 * Holds one mail header row as a plain bean, with the sender, recipients, dates, status, title and
 * body kept in separate fields. Every field is a wrapper or reference type, so each stays null
 * until it is set. mailId in particular stays null until a database value is put in with
 * setMailId.
 */
package com.obtatec.gnif.mail.biz.model;

import java.util.Date;

/**
 * 邮件主表
 */
public class Mail {

	/** 邮件ID（数据库生成） */
	private Integer mailId;
	/** 发件人用户ID */
	private Integer senderId;
	/** 发件人 */
	private String sender;
	/** 收件人 */
	private String accept;
	/** 邮件日期 */
	private Date mailDate;
	/** 创建人 */
	private Integer createBy;
	/** 创建日期 */
	private Date createDate;
	/** 最后修改人 */
	private Integer lastUpd;
	/** 最后修改日期 */
	private Date lastUpdDate;
	/** 邮件状态 */
	private Integer status;
	/** 邮件标题 */
	private String title;
	/** 邮件内容 */
	private String mailText;

	public Integer getMailId() {
		return mailId;
	}

	public void setMailId(Integer mailId) {
		this.mailId = mailId;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	/**
	 * Returns the stored Date object itself rather than a copy, so a caller that changes it also
	 * changes this Mail.
	 */
	public Date getMailDate() {
		return mailDate;
	}

	/**
	 * Keeps the caller's Date object, so later changes the caller makes to that object show here
	 * too.
	 */
	public void setMailDate(Date mailDate) {
		this.mailDate = mailDate;
	}

	public Integer getCreateBy() {
		return createBy;
	}

	public void setCreateBy(Integer createBy) {
		this.createBy = createBy;
	}

	/**
	 * Same as mailDate: the stored Date object is returned directly.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Integer getLastUpd() {
		return lastUpd;
	}

	public void setLastUpd(Integer lastUpd) {
		this.lastUpd = lastUpd;
	}

	/**
	 * Same as mailDate: the stored Date object is returned directly.
	 */
	public Date getLastUpdDate() {
		return lastUpdDate;
	}

	public void setLastUpdDate(Date lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMailText() {
		return mailText;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

}
