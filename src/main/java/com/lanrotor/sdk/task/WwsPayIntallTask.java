/*
 * Sends the same GET report as WwsPayTask, but on success records the channel under
 * WwsConstant.WWS_CHANNEL_INSTALL.
 */
package com.lanrotor.sdk.task;

import android.content.Context;

import com.lanrotor.sdk.constant.WwsConstant;

/**
 * 安装统计：与激活统计相同，渠道号保存在安装的键下
 */
public class WwsPayIntallTask extends WwsPayTask {

	public WwsPayIntallTask(Context context, String channel) {
		super(context, channel, WwsConstant.WWS_CHANNEL_INSTALL);
	}
}
