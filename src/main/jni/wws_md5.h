#ifndef WWS_MD5_H
#define WWS_MD5_H

#include <jni.h>

/* Lowercase hex MD5 of the UTF-8 bytes of text, or NULL with a pending Java exception. */
jstring wws_md5_hex(JNIEnv *env, jstring text);

#endif
