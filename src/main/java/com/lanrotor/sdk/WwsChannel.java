/*
 * Reports the app's distribution channel to a stats server, keyed by the device id. getWwsChannel
 * refreshes the shared static config (device id, test flag, version) on every call and lazily
 * creates the single instance, whose timestamp is fixed at construction. setChannel picks a
 * channel and sends an activation request (type 2) and an install request (type 1) when the value
 * stored under the matching preference key is missing or differs. Each request builds a signed URL
 * with the native MD5Sdk and hands it to a task; getUrl returns the last URL built.
 */
package com.lanrotor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.lanrotor.android.util.MD5Util;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.task.WwsPayIntallTask;
import com.lanrotor.sdk.task.WwsPayTask;
import com.lanrotor.sdk.util.WwsPayUtil;

public class WwsChannel {
	private static WwsChannel wwsChannel;
	private static WwsXMLData wwsData;
	private StringBuffer url;
	private static String imei;
	private static String checkString;
	private static String version;
	public SharedPreferences preferences;

	private String dateline;

	private WwsChannel(Context context) {
		preferences = context.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE);
		long datelineLong = System.currentTimeMillis();
		// For example, 1234567890123 milliseconds becomes "1234567890", used as the t parameter
		// and in every signature.
		dateline = String.valueOf(datelineLong);
		// keep only the first 10 digits (seconds)
		if(dateline.length() > 10) {
			try{
				dateline = dateline.substring(0, 10);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The static fields are overwritten on each call even when the instance already exists, so
	 * later requests use the last context's data.
	 */
	public synchronized static WwsChannel getWwsChannel(Context context) {
		imei = getIMEI(context);
		wwsData = WwsPayUtil.readXML(context);
		checkString = wwsData.getTest();
		version = wwsData.getV();
		if(wwsChannel == null) {
			wwsChannel = new WwsChannel(context);
		}
		return wwsChannel;
	}
	
	public void setChannel(Context context, String wwschannel) {
		String channel = "";
		// A null or empty argument falls back to the XML channel; if no XML data exists, channel
		// stays "".
		if(wwschannel != null && !"".equals(wwschannel)) {
			channel = wwschannel;
		} else if (wwsData != null) {
			channel = wwsData.getChannel();
		}
		String storedActivateChannel = preferences.getString("wwschannel", null);
		//安装
		String storedInstallChannel = preferences.getString("wwschannel_1", null);
		// The activation key and the install key are checked separately, so one may be sent
		// without the other.
		if(storedActivateChannel == null || "".equals(storedActivateChannel)) {
			toServer(context, channel, imei);
		} else {
			if(!storedActivateChannel.equals(channel)) {
				toServer(context, channel, imei);
			}
		}
		
		if(storedInstallChannel == null || "".equals(storedInstallChannel)) {
			toInstallServer(context, channel, imei);
		} else {
			if(!storedInstallChannel.equals(channel)) {
				toInstallServer(context, channel, imei);
			}
		}
	}
	
	/**
	 * Sends the install request without checking the stored channel.
	 */
	public void setStatisticsInstall(Context context, String wwschannelByWws) {
		toInstallServer(context, wwschannelByWws, imei);
	}
	
	private void toInstallServer(Context context, String channel, String imei) {
		try {
			// The parameter shadows the static field, so substituting the timestamp here leaves
			// the field unchanged.
			if(imei == null || "".equals(imei)) {
				imei = dateline;
			}
			WwsPayIntallTask task = new WwsPayIntallTask(context, channel);
			String sign = "";
			try{
				// The "1" suffix matches type=1 below; if the native library did not load, sign
				// stays empty.
				sign = MD5Util.MD5Sdk(imei + channel, dateline + "1");
			} catch(Exception | UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			// Only this method recognises "testn"; toServer sends it to the default host.
			if(checkString != null && "test".equals(checkString)) {
				url = new StringBuffer("http://test-stats.example:84/");
			} else if (checkString != null && "testn".equals(checkString)) {
				url = new StringBuffer("http://192.168.1.7:82/");
			} else {
				url = new StringBuffer("http://stats.example/");
			}
			// The url field is shared, so each request replaces what getUrl returns.
			url.append("phonegame/tj/?sign=").append(sign);
			url.append("&sn=").append(imei);
			url.append("&fid=").append(channel);
			url.append("&type=").append("1");
			url.append("&t=").append(dateline);
			url.append("&v=").append(version);
			task.execute(url.toString());
		} catch (Exception e) {
			return;
		}
	}

	private void toServer(Context context, String channel, String imei) {
		try {
			if(imei == null || "".equals(imei)) {
				imei = dateline;
			}
			WwsPayTask task = new WwsPayTask(context, channel);
			String sign = "";
			try{
				// The "2" suffix matches type=2 below.
				sign = MD5Util.MD5Sdk(imei + channel, dateline + "2");
			} catch(Exception | UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			if(checkString != null && "test".equals(checkString)) {
				url = new StringBuffer("http://test-stats.example:84/");
			} else {
				url = new StringBuffer("http://stats.example/");
			}
			url.append("phonegame/tj/?sign=").append(sign);
			url.append("&sn=").append(imei);
			url.append("&fid=").append(channel);
			url.append("&type=").append("2");
			url.append("&t=").append(dateline);
			url.append("&v=").append(version);
			task.execute(url.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context
				.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public String getUrl() {
		// Null until some request has built a URL.
		if(url != null) {
			return url.toString();
		} else {
			return null;
		}
	}
}
