package com.priratia.yingyu.bean;

import java.io.Serializable;

/** One image of a company plan, at imgUrl/imgName under the server path. */
public class CompanyPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	public String imgUrl;
	public String imgName;
}
