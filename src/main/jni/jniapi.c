#include <jni.h>
#include "securekey.h"

JNIEXPORT jstring JNICALL Java_com_evrovan_medicalrecord_jni_JniAPI_getSecureKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, SECURE_KEY);
}
