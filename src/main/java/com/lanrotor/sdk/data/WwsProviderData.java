/*
 * Plain holder for one row of the data provider: a key and a value, plus the user fields stored
 * with them. Fields are filled and read only through setters and getters, with no checks, so any
 * field may be null.
 */
package com.lanrotor.sdk.data;

/**
 * WwsSdkDataProvider 中的一行数据
 */
public class WwsProviderData {

	private String id;
	/**
	 * The key and value are kept as text, and nothing here ties them to the user fields below.
	 */
	private String key;
	private String value;
	private String userID;
	private String userName;
	private String userSex;
	private String nickName;
	private String avatar;

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
