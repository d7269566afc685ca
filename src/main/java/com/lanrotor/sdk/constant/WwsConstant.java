/*
 * Shared string constants, so every user refers to the same literal for install, activate, log-sid
 * and login-ok entries.
 */
package com.lanrotor.sdk.constant;

public class WwsConstant {
	public static final String WWS_CHANNEL_INSTALL = "wwschannel_1";
	public static final String WWS_CHANNEL_ACTIVATE = "wwschannel";
	public static final String WWS_LOG_SID = "wws_log_sid";
	public static final String WWS_LOGIN_OK = "wws_login_ok";
}
