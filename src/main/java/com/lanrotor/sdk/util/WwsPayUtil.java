/*
 * Builds a WwsXMLData from the SAX-parsed asset "wwsdata.xml" and then settles its channel. A
 * non-blank channel stored on the SD card for this package wins. Otherwise a non-blank WWS_CHANNEL
 * manifest meta-data value replaces the parsed one, and the result is written back to the SD card.
 * The stream overload closes its input and returns null if parsing fails.
 */
package com.lanrotor.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.xmlutil.WwsXMLContentHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 解析WwsXML
 */
public class WwsPayUtil {
	
	
	/**
	 * 读XML文件
	 */
	public static WwsXMLData readXML(InputStream inStream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			WwsXMLContentHandler contentHandler = new WwsXMLContentHandler();
			saxParser.parse(inStream, contentHandler);
			return contentHandler.getWwsData();
		} catch (Exception e) {
			// A null result makes the Context overload fall back to an empty WwsXMLData.
			return null;
		} finally{
			try {
				if(inStream!=null)
					inStream.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	
	/**
	 * 读XML文件
	 */
	public static WwsXMLData readXML(Context ctx) {
		//先读XML文件
		WwsXMLData wwsData = null;
		try {
			// A missing asset throws here; the exception is ignored and wwsData stays null.
			wwsData = readXML(ctx.getAssets().open("wwsdata.xml"));
		} catch (Exception e) {
		} 
		if(wwsData==null) wwsData =new WwsXMLData();
		//先读SDCard的渠道号
		String pkgName = ctx.getPackageName();
		String wwsChannel = SDCardUtils.readChannelCodeFromSDCard(pkgName);
		// Returning early skips the write-back, since the card already holds this value.
		if(wwsChannel!=null && wwsChannel.trim().length()>0){
			wwsData.setChannel(wwsChannel);
			return wwsData;
		}
		wwsChannel = getMetaDataChannel(ctx);
		// Only reached when the card has no channel; the value saved below may still be the parsed
		// one, or null.
		if(wwsChannel!=null && wwsChannel.trim().length()>0)
			wwsData.setChannel(wwsChannel);
		//把渠道号写到sdcard上
		SDCardUtils.writeChannelCodeToSDCard(pkgName, wwsData.getChannel());
		return wwsData;
	}
	
	
	//读取APK里的WWS Channel
	private static String getMetaDataChannel(Context ctx){
		String msg=null;
		try {
        	ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        	if(appInfo == null) return null;
        	if(appInfo.metaData == null) return null;
        	// Appending an empty string turns a numeric meta-data value into its text form.
        	if(appInfo.metaData.get("WWS_CHANNEL")!=null)
        		 msg = appInfo.metaData.get("WWS_CHANNEL")+"";
        } catch (PackageManager.NameNotFoundException e) { 
        } 
        return msg;
	}

	
	
}
