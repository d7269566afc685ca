package com.lanrotor.sdk.so;

public class WwsLoginMd5 {
	
	static{
        // The static block loads the native library before either native method can run.
        System.loadLibrary("wwslogin");
	}
	
	public static native String sendLogin(String strJson);
	
	public static native String getLogin(String strJson);
	
}
