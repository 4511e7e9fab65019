/* Stand-in for libAraBMApiFp, the fingerprint module of the HS550 handheld (reached over USB).
 * There is no module here: the finger on the sensor is the image file named by the Java system
 * property "fingerprint.image"; capture returns its bytes as data, hasFinger tells whether there is
 * one, and without it both give NO_FINGER (-2005). Before open every call gives DEVICE_NOT_OPEN
 * (-1003). The serial number, versions and sensor name are fixed texts of this stand-in. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int opened = 0;

static jobject result(JNIEnv *env, int error, jobject data) {
    jclass rc = (*env)->FindClass(env, "cn/com/pelnofen/util/Result");
    jobject res = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, rc, "error", "I"), opened ? error : -1003);
    if (opened) (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, rc, "data", "Ljava/lang/Object;"), data);
    return res;
}

/* The image on the sensor, or NULL when there is no finger. */
static jbyteArray finger(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring name = (jstring) (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "fingerprint.image"));
    jbyteArray image = NULL;
    if (name == NULL) return NULL;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    jbyte *bytes = malloc(n > 0 ? n : 1);
    if (n > 0 && fread(bytes, 1, n, f) == (size_t) n) {
        image = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, image, 0, n, bytes);
    }
    free(bytes);
    fclose(f);
    return image;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_open(JNIEnv *env, jobject self) {
    opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_close(JNIEnv *env, jobject self) {
    opened = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_powerOn(JNIEnv *env, jobject self) {
    return opened ? 0 : -1003;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_powerOff(JNIEnv *env, jobject self) {
    return opened ? 0 : -1003;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_ledControl(JNIEnv *env, jobject self, jint type,
        jint status) {
    return opened ? 0 : -1003;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getSN(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "FP00000001"));
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getDriverVersion(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "1.0"));
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getFirmwareVersion(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "1.0"));
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getSensorName(JNIEnv *env, jobject self) {
    return result(env, 0, (*env)->NewStringUTF(env, "stand-in sensor"));
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_hasFinger(JNIEnv *env, jobject self) {
    return result(env, finger(env) != NULL ? 0 : -2005, NULL);
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_capture(JNIEnv *env, jobject self) {
    jbyteArray image = finger(env);
    return result(env, image != NULL ? 0 : -2005, image);
}
