/*
 * Process-wide singleton that keeps the first Context passed in and offers helpers for a device
 * id, a timestamp in seconds, the "WwsChannel" preferences, the screen width, and logged-in user
 * data read through ProviderDataDao. When the device id is empty, it falls back to the value
 * persisted in those preferences, and failing that to the current timestamp, which is then saved
 * so later calls return it. Two static maps are also exposed for shared cached data.
 */
package com.lanrotor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderUserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WwsSdkUtil {

	private static WwsSdkUtil wwsSdkUtil;
	
	private Context context;
	
	private SharedPreferences preferences;
	
	private String imei;
	
	private long time;
	
	private String timestamp;
	
	
	private WwsSdkUtil(Context ctx){
		context = ctx;
	}
	
	/**
	 * Later calls ignore their argument and return the instance built with the first Context.
	 */
	public static synchronized WwsSdkUtil getWwsSdkUtil(Context ctx){
		if (wwsSdkUtil == null) {
			wwsSdkUtil = new WwsSdkUtil(ctx);
		}
		return wwsSdkUtil;
	}

	
	public String getIMEI(Context context){
		TelephonyManager telephonemanage=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    imei=telephonemanage.getDeviceId();
	    if(imei==null || "".equals(imei)){
	    	preferences=getWwsSharedPreferences(context);
	    	imei=preferences.getString("wwsImei", null);
	    	if(imei==null || "".equals(imei)){
	    		imei=getTimestamp();
	    		preferences.edit().putString("wwsImei", imei).commit();
	    	}
	    }
	    return imei;
	}
	
	
	public String getTimestamp(){
		time=System.currentTimeMillis();
	    timestamp=String.valueOf(time);
	    // Keeps the first ten digits of the millisecond clock, which gives whole seconds, so
	    // 1234567890123 becomes 1234567890.
	    if(timestamp.length()>=10){
	       timestamp=timestamp.substring(0, 10);
	    }
	    return timestamp;
	}
	
	
	public SharedPreferences getWwsSharedPreferences(Context context){
		preferences=context.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE);
		return preferences;
	}
	
	
	/**
	 * 
	 * @param context
	 * @return 返回窗口的宽度
	 */
	public int getWindowWidth(Context context){
		WindowManager wmManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
        Display display = wmManager.getDefaultDisplay();  
        return display.getWidth();
	}
	
	
	/**
	 * 获取用户的一些基本信息
	 */
	public WwsProviderUserData getWwsProviderUserData(){
		WwsProviderUserData wwsProviderUserData=new WwsProviderUserData();
		ProviderDataDao providerDataDao=new ProviderDataDao();
		List<WwsProviderData> providerDataslist= providerDataDao.getWwsSdkProviderData(context);
		// A null or empty list yields an empty user object, never null.
		if(providerDataslist==null || providerDataslist.size()==0){
			return wwsProviderUserData;
		}
		for (WwsProviderData wwsProviderData : providerDataslist) {
			// If several entries carry the key wws_login_ok, the result holds the fields of the
			// last one.
			if(wwsProviderData.getKey()!=null && wwsProviderData.getKey().equals("wws_login_ok")){
				wwsProviderUserData.setLogok(wwsProviderData.getValue());
				wwsProviderUserData.setNickName(wwsProviderData.getNickName());
				wwsProviderUserData.setUserId(wwsProviderData.getUserID());
				wwsProviderUserData.setSex(wwsProviderData.getUserSex());
				wwsProviderUserData.setUserName(wwsProviderData.getUserName());
				wwsProviderUserData.setAvatar(wwsProviderData.getAvatar());
			}	
		}
		return wwsProviderUserData;
	}
	
	/**
	 * Each thread sees its own map here, unlike wwsMap, which is one map shared by every thread.
	 */
	public static ThreadLocal<Map<String,Object>> threadLocalMaps = new ThreadLocal<Map<String,Object>>();
	/**
	 * 设置缓存数据
	 */
	public static Map<String, Object> wwsMap = new HashMap<String, Object>();

}
