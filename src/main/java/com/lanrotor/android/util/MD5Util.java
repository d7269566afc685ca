/*
 * Declares two native signing methods from the "channel" library, loaded once when the class
 * initializes.
 */
package com.lanrotor.android.util;

public class MD5Util {
	public static native String MD5Sdk(String sn, String dateline);
	
	public static native String Md5(String sn);
	
	static {
		try {
			System.loadLibrary("channel");
		} catch(Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
}
