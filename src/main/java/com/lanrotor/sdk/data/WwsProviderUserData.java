/*
 * Holds a logged-in user's profile as strings: the logok value, id, name, sex, nickname and
 * avatar. Nothing is validated, so fields that are never set stay null.
 */
package com.lanrotor.sdk.data;

/**
 * 登陆及用户数据
 */
public class WwsProviderUserData {

	/**
	 * In the login tests this holds the session id from the login answer, for example S1, not a
	 * yes/no flag.
	 */
	private String logok;
	private String userId;
	private String userName;
	private String sex;
	private String nickName;
	private String avatar;

	public String getLogok() {
		return logok;
	}

	public void setLogok(String logok) {
		this.logok = logok;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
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
