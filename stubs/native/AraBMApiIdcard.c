/* Stand-in for libAraBMApiIdcard, the ID-card module of the HS550 handheld (reached over USB).
 * There is no module here: the card lying on the reader is the file named by the Java system
 * property "idcard.card", holding the card's text block (256 bytes) and photo block (1024 bytes).
 * readRaw returns those bytes as data, or NO_CARD (-3000) when there is no such card, or
 * DEVICE_NOT_OPEN (-1003) before open. */
#include <jni.h>
#include <stdio.h>

static int opened = 0;

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_open(JNIEnv *env, jobject self) {
    opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_close(JNIEnv *env, jobject self) {
    opened = 0;
    return 0;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_readRaw(JNIEnv *env, jobject self) {
    jclass rc = (*env)->FindClass(env, "cn/com/pelnofen/util/Result");
    jobject res = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring name = (jstring) (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "idcard.card"));
    jbyte card[256 + 1024];
    int error = opened ? -3000 : -1003;
    if (opened && name != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        FILE *f = fopen(path, "rb");
        if (f != NULL && fread(card, 1, sizeof card, f) == sizeof card) {
            jbyteArray data = (*env)->NewByteArray(env, sizeof card);
            (*env)->SetByteArrayRegion(env, data, 0, sizeof card, card);
            (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, rc, "data", "Ljava/lang/Object;"), data);
            error = 0;
        }
        if (f != NULL) fclose(f);
        (*env)->ReleaseStringUTFChars(env, name, path);
    }
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, rc, "error", "I"), error);
    return res;
}
