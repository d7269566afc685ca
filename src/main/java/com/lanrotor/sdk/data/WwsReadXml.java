/*
 * Reads XML configuration through WwsPayUtil, with callers serialised on the class lock.
 */
package com.lanrotor.sdk.data;

import android.content.Context;

import com.lanrotor.sdk.util.WwsPayUtil;

public class WwsReadXml {

	public static synchronized WwsXMLData getXmlData(Context ctx) {
		return WwsPayUtil.readXML(ctx);
	}
}
