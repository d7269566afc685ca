/*
 * Carries the settings read from the XML configuration as plain strings. Any element missing from
 * the file leaves its field null, as the test field shows in ConfigAndStoreTest.
 */
package com.lanrotor.sdk.data;

/**
 * assets/wwsdata.xml 的配置
 */
public class WwsXMLData {

	private String channel;
	private String test;
	/**
	 * Version string; the tests expect 1.0 and see it sent as v in the reports.
	 */
	private String v;
	private String gameName;
	private String serverId;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
