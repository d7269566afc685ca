/* The "channel" library of com.lanrotor.android.util.MD5Util: signs the statistics requests. */
#include "wws_md5.h"

JNIEXPORT jstring JNICALL Java_com_lanrotor_android_util_MD5Util_MD5Sdk(JNIEnv *env, jclass clazz,
		jstring sn, jstring dateline) {
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring text = (jstring) (*env)->CallObjectMethod(env, sn, concat, dateline);
	if ((*env)->ExceptionCheck(env)) return NULL;
	return wws_md5_hex(env, text);
}

JNIEXPORT jstring JNICALL Java_com_lanrotor_android_util_MD5Util_Md5(JNIEnv *env, jclass clazz, jstring sn) {
	return wws_md5_hex(env, sn);
}
