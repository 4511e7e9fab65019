/* Stand-in for libhs550, the HS550 handheld's switch of the USB power of its built-in ID-card
 * module. There is no power line to switch here: both calls succeed (0). */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_daldevik_rcsfrz_scj_HS550_PowerOnUSB(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_daldevik_rcsfrz_scj_HS550_PowerOffUSB(JNIEnv *env, jobject self) {
    return 0;
}
