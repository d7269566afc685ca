/*
 * Background service that, when created, compares the channel id stored under "wwschannel_1" in
 * the "WwsChannel" preferences with the one WwsPayUtil.readXML resolves, and reports an install
 * through WwsChannel when none is stored or the two differ.
 */
package com.lanrotor.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.lanrotor.sdk.WwsChannel;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.util.WwsPayUtil;

public class WwsService extends Service {
	
	private SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, so its only work happens in onCreate.
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		try {
			preferences = this.getSharedPreferences("WwsChannel", MODE_PRIVATE);
			final String installChannel = preferences.getString("wwschannel_1", null);
			WwsXMLData wwsData = WwsPayUtil.readXML(this);
			String channelid = wwsData.getChannel();
			if (installChannel == null || "".equals(installChannel)) {
				sendInstallStatistics(channelid);
			} else {
				if (!installChannel.equals(channelid)) {
					sendInstallStatistics(channelid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void sendInstallStatistics(String channelid) {
		WwsChannel.getWwsChannel(this).setStatisticsInstall(this, channelid);
	}
	
}
