/*
 * Holds one record that ties a named person to a company as plain strings: the bookkeeping fields
 * id, createTime and deleteFlag, then the reference fields, each with an unchecked getter and
 * setter. Its field set and toString layout match Partner exactly, yet the two share no type, so
 * converting between them means copying field by field.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;

/**
 * 核心人员
 *
 */
public class Core implements Serializable{
	
	/**
	 * Serializable is declared without a serialVersionUID, so the JVM derives one from the class
	 * shape. Adding, removing or retyping any member changes it, and previously serialized Core
	 * instances then stop deserializing.
	 */
	private String id;
	private String createTime;
	private String deleteFlag;
	
	/**
	 * reId and enId are independent strings; nothing here links them or checks that they point to
	 * the same company.
	 */
	private String reId;//关联对象id 
	private String enId;//企业id 
	private String enRegNo;//注册号 
	private String euId;
	private String erType;
	private String linksName;
	private String euName;//姓名 
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getDeleteFlag() {
		return deleteFlag;
	}
	public void setDeleteFlag(String deleteFlag) {
		this.deleteFlag = deleteFlag;
	}
	public String getReId() {
		return reId;
	}
	public void setReId(String reId) {
		this.reId = reId;
	}
	public String getEnId() {
		return enId;
	}
	public void setEnId(String enId) {
		this.enId = enId;
	}
	public String getEnRegNo() {
		return enRegNo;
	}
	public void setEnRegNo(String enRegNo) {
		this.enRegNo = enRegNo;
	}
	public String getEuId() {
		return euId;
	}
	public void setEuId(String euId) {
		this.euId = euId;
	}
	public String getErType() {
		return erType;
	}
	public void setErType(String erType) {
		this.erType = erType;
	}
	public String getLinksName() {
		return linksName;
	}
	public void setLinksName(String linksName) {
		this.linksName = linksName;
	}
	public String getEuName() {
		return euName;
	}
	public void setEuName(String euName) {
		this.euName = euName;
	}
	@Override
	public String toString() {
		return "Core [id=" + id + ", createTime=" + createTime + ", deleteFlag=" + deleteFlag + ", reId=" + reId
				+ ", enId=" + enId + ", enRegNo=" + enRegNo + ", euId=" + euId + ", erType=" + erType + ", linksName="
				+ linksName + ", euName=" + euName + "]";
	}
	
	
	
}
