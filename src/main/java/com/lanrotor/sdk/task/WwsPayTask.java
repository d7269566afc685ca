/*
 * Sends one GET on a background thread to the URL given to execute. Back on the main thread, it
 * saves the channel into the WwsChannel preferences under preferenceKey only if the server
 * answered 200; any other result leaves the preferences untouched.
 */
package com.lanrotor.sdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanrotor.sdk.constant.WwsConstant;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 激活统计：后台请求统计地址，服务器返回200后保存已上报的渠道号
 */
public class WwsPayTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private String channel;
	private String preferenceKey;

	public WwsPayTask(Context context, String channel) {
		this(context, channel, WwsConstant.WWS_CHANNEL_ACTIVATE);
	}

	protected WwsPayTask(Context context, String channel, String preferenceKey) {
		this.context = context;
		this.channel = channel;
		this.preferenceKey = preferenceKey;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			// Only params[0] is used; calling execute with no argument throws inside the try and
			// ends as false.
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			// Any status other than 200, redirects included, counts as failure.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (ok) {
			// commit writes synchronously, so the stored channel can be read as soon as this
			// returns.
			context.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE).edit()
					.putString(preferenceKey, channel).commit();
		}
	}
}
