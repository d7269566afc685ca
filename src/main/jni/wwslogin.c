/* The "wwslogin" library of com.lanrotor.sdk.so.WwsLoginMd5: signs the login URL and checks the page's answer. */
#include "wws_md5.h"

JNIEXPORT jstring JNICALL Java_com_lanrotor_sdk_so_WwsLoginMd5_sendLogin(JNIEnv *env, jclass clazz, jstring strJson) {
	return wws_md5_hex(env, strJson);
}

JNIEXPORT jstring JNICALL Java_com_lanrotor_sdk_so_WwsLoginMd5_getLogin(JNIEnv *env, jclass clazz, jstring strJson) {
	return wws_md5_hex(env, strJson);
}
