#include <stdio.h>
#include "wws_md5.h"

/* Digests through the JDK's java.security.MessageDigest. */
jstring wws_md5_hex(JNIEnv *env, jstring text) {
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	if ((*env)->ExceptionCheck(env)) return NULL;
	jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jobject md5 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
	if ((*env)->ExceptionCheck(env)) return NULL;
	jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
	jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, md5, digest, bytes);
	if ((*env)->ExceptionCheck(env)) return NULL;
	jbyte raw[16];
	char hex[33];
	(*env)->GetByteArrayRegion(env, hash, 0, 16, raw);
	for (int i = 0; i < 16; i++) {
		sprintf(hex + 2 * i, "%02x", (unsigned char) raw[i]);
	}
	return (*env)->NewStringUTF(env, hex);
}
