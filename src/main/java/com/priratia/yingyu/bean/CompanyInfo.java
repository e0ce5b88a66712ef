/*
 * Carries one company's registration record as a serializable bean. Every instance field is a
 * String reached through a plain getter and setter pair, with no validation, defaults or
 * conversion, so nulls and any text pass straight through. Callers fill it field by field and read
 * it back the same way, and the only derived output is toString, which renders all fields.
 * Instances are mutable and unsynchronized, so sharing one across threads needs outside
 * coordination.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;

public class CompanyInfo implements Serializable {

	/**
	 * Setting this explicitly means the serialized version does not come from the JVM's computed
	 * hash of the class shape. Changing the value makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String enId;//企业id
	private String enFullCname;//全称
	private String enCname;//简称
	private String enPhone;//联系电话
	private String enEmail;
	private String enWww;//公司官网地址
	private String enAddress;
	private String enRegNo;//注册号
	private String enOrgNo;//组织机构代码
	private String regStatus;
	private String enType;
	/**
	 * This date, cardSdate and createTime are held as text with no parsing, so a string in any
	 * format, including an empty one, is accepted unchecked.
	 */
	private String enRegDate;
	private String enLegalName;//法人
	/**
	 * Kept as text, so any arithmetic on this value needs parsing by the caller, which must also
	 * handle non-numeric content.
	 */
	private String regCapital;
	private String reginstitute;
	private String cardSdate;
	private String enScale;//单位规模
	private String enTrade;//企业所属行业
	private String enScope;//经营范围
	private String enArea;
	private String createTime;
	/**
	 * A separate identifier from enId. The class never copies or compares the two, so keeping them
	 * consistent is up to the caller.
	 */
	private String id;
	/**
	 * No allowed values are enforced here, and nothing in the class reads this field.
	 */
	private String deleteFlag;
	
	public String getEnId() {
		return enId;
	}
	public void setEnId(String enId) {
		this.enId = enId;
	}
	public String getEnFullCname() {
		return enFullCname;
	}
	public void setEnFullCname(String enFullCname) {
		this.enFullCname = enFullCname;
	}
	public String getEnCname() {
		return enCname;
	}
	public void setEnCname(String enCname) {
		this.enCname = enCname;
	}
	public String getEnPhone() {
		return enPhone;
	}
	public void setEnPhone(String enPhone) {
		this.enPhone = enPhone;
	}
	public String getEnEmail() {
		return enEmail;
	}
	public void setEnEmail(String enEmail) {
		this.enEmail = enEmail;
	}
	public String getEnWww() {
		return enWww;
	}
	public void setEnWww(String enWww) {
		this.enWww = enWww;
	}
	public String getEnAddress() {
		return enAddress;
	}
	public void setEnAddress(String enAddress) {
		this.enAddress = enAddress;
	}
	public String getEnRegNo() {
		return enRegNo;
	}
	public void setEnRegNo(String enRegNo) {
		this.enRegNo = enRegNo;
	}
	public String getEnOrgNo() {
		return enOrgNo;
	}
	public void setEnOrgNo(String enOrgNo) {
		this.enOrgNo = enOrgNo;
	}
	public String getRegStatus() {
		return regStatus;
	}
	public void setRegStatus(String regStatus) {
		this.regStatus = regStatus;
	}
	public String getEnType() {
		return enType;
	}
	public void setEnType(String enType) {
		this.enType = enType;
	}
	public String getEnRegDate() {
		return enRegDate;
	}
	public void setEnRegDate(String enRegDate) {
		this.enRegDate = enRegDate;
	}
	public String getEnLegalName() {
		return enLegalName;
	}
	public void setEnLegalName(String enLegalName) {
		this.enLegalName = enLegalName;
	}
	public String getRegCapital() {
		return regCapital;
	}
	public void setRegCapital(String regCapital) {
		this.regCapital = regCapital;
	}
	public String getReginstitute() {
		return reginstitute;
	}
	public void setReginstitute(String reginstitute) {
		this.reginstitute = reginstitute;
	}
	public String getCardSdate() {
		return cardSdate;
	}
	public void setCardSdate(String cardSdate) {
		this.cardSdate = cardSdate;
	}
	public String getEnScale() {
		return enScale;
	}
	public void setEnScale(String enScale) {
		this.enScale = enScale;
	}
	public String getEnTrade() {
		return enTrade;
	}
	public void setEnTrade(String enTrade) {
		this.enTrade = enTrade;
	}
	public String getEnScope() {
		return enScope;
	}
	public void setEnScope(String enScope) {
		this.enScope = enScope;
	}
	public String getEnArea() {
		return enArea;
	}
	public void setEnArea(String enArea) {
		this.enArea = enArea;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDeleteFlag() {
		return deleteFlag;
	}
	public void setDeleteFlag(String deleteFlag) {
		this.deleteFlag = deleteFlag;
	}
	@Override
	public String toString() {
		// Concatenates every field in declaration order, so a null field prints as the text null
		// rather than failing. A newly added field will be missing from this output until it is
		// added to the string by hand.
		return "CompanyInfo [enId=" + enId + ", enFullCname=" + enFullCname
				+ ", enCname=" + enCname + ", enPhone=" + enPhone
				+ ", enEmail=" + enEmail + ", enWww=" + enWww + ", enAddress="
				+ enAddress + ", enRegNo=" + enRegNo + ", enOrgNo=" + enOrgNo
				+ ", regStatus=" + regStatus + ", enType=" + enType
				+ ", enRegDate=" + enRegDate + ", enLegalName=" + enLegalName
				+ ", regCapital=" + regCapital + ", reginstitute="
				+ reginstitute + ", cardSdate=" + cardSdate + ", enScale="
				+ enScale + ", enTrade=" + enTrade + ", enScope=" + enScope
				+ ", enArea=" + enArea + ", createTime=" + createTime
				+ ", id=" + id + ", deleteFlag=" + deleteFlag + "]";
	}
	
	

	
}
