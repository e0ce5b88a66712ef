package com.priratia.yingyu.bean;

import com.priratia.yingyu.util.UserUtil;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.Serializable;

/**
 * A user as the server sends it (JSON keys = field names). Serves both versions of the code:
 * pic / avatar / cover, company / companyname, phone / cvId.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String phone;
	public String pwd;
	public String cvId;
	public String nickname;
	public String name;
	public String pic;
	public String avatar;
	public String cover;
	public String gender;
	public String region;
	public String signature;
	public String classes;
	public String focus;
	public String companyname;
	public String companydesc;
	public String company;
	public String companyInfo;

	public String getNickname() {
		return nickname;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPic() {
		return pic;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanyInfo() {
		return companyInfo;
	}

	public void setCompanyInfo(String companyInfo) {
		this.companyInfo = companyInfo;
	}

	public void setCvId(String cvId) {
		this.cvId = cvId;
	}

	/**
	 * Sort letter of the display name (nickname, else name, else phone): the pinyin initial of a
	 * Chinese first character, else the character itself; "A"-"Z", anything else "#".
	 */
	public String getFirstLetter() {
		String displayName = UserUtil.getUserName(this);
		if (displayName == null || displayName.length() == 0) {
			return "#";
		}
		char c = displayName.charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		String letter = pinyin != null && pinyin.length > 0 ? pinyin[0].substring(0, 1) : String.valueOf(c);
		letter = letter.toUpperCase();
		return letter.matches("[A-Z]") ? letter : "#";
	}

	/** The text the search screens match against: nickname, name and phone. */
	@Override
	public String toString() {
		return (nickname == null ? "" : nickname) + " " + (name == null ? "" : name) + " "
				+ (phone == null ? "" : phone);
	}
}
