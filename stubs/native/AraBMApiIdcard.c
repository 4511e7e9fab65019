/* Stand-in for libAraBMApiIdcard, the ID-card module of the HS550 handheld (reached over USB).
 * There is no module here: the card lying on the reader is the file named by the Java system
 * property "idcard.card", holding the card's text block (256 bytes) and photo block (1024 bytes).
 * readRaw returns those bytes as data, or NO_CARD (-3000) when there is no such card, or
 * DEVICE_NOT_OPEN (-1003) before open; readID gives what the class's read gives (readRaw, then its
 * decode). The serial number and driver version are fixed texts of this stand-in. */
#include <jni.h>
#include <stdio.h>

static int opened = 0;

/* A Result of error and data; before open, DEVICE_NOT_OPEN (-1003) and no data. */
static jobject result(JNIEnv *env, int error, jobject data) {
    jclass rc = (*env)->FindClass(env, "cn/com/pelnofen/util/Result");
    jobject res = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, rc, "error", "I"), opened ? error : -1003);
    if (opened) (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, rc, "data", "Ljava/lang/Object;"), data);
    return res;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_open(JNIEnv *env, jobject self) {
    opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_close(JNIEnv *env, jobject self) {
    opened = 0;
    return 0;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_readRaw(JNIEnv *env, jobject self) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring name = (jstring) (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "idcard.card"));
    jbyte card[256 + 1024];
    jbyteArray data = NULL;
    if (opened && name != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        FILE *f = fopen(path, "rb");
        if (f != NULL && fread(card, 1, sizeof card, f) == sizeof card) {
            data = (*env)->NewByteArray(env, sizeof card);
            (*env)->SetByteArrayRegion(env, data, 0, sizeof card, card);
        }
        if (f != NULL) fclose(f);
        (*env)->ReleaseStringUTFChars(env, name, path);
    }
    return result(env, data != NULL ? 0 : -3000, data);
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_getSN(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "ID00000001"));
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_getDriverVersion(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "1.0"));
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_powerOn(JNIEnv *env, jobject self) {
    return opened ? 0 : -1003;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_powerOff(JNIEnv *env, jobject self) {
    return opened ? 0 : -1003;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_readID(JNIEnv *env, jobject self) {
    return (*env)->CallObjectMethod(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "read",
            "()Lcn/com/pelnofen/util/Result;"));
}
