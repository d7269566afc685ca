/*
 * Loads the native library "wwslogin" once, when the class initializes, and exposes its two
 * string-in, string-out native functions.
 */
package com.lanrotor.sdk.so;

public class WwsLoginMd5 {
	
	static{
        try {
            System.loadLibrary("wwslogin");
        } catch(Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
	}
	
	public static native String sendLogin(String strJson);
	
	public static native String getLogin(String strJson);
	
}
