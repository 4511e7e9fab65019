/* Stand-in for libbluenetcomm, the Bluetooth reader SDK's client of its remote ID-card decoding
 * server. There is no server here: Connect has the reader's card files read through the Java
 * callbacks, builds from the text file (256 bytes) and the photo file (1024 bytes) the result frame
 * the server sends (packets of 64 bytes behind one header byte, then a check-code trailer) and hands
 * it to OnReceiveResult. A read that fails or gives no text is reported as the card lost (error 2).
 * otgnetcomm.c and nfcnetcomm.c build this code under their own class, callback and Connect names. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#ifndef LIB
#define LIB bluenetcomm
#define SUFFIX ""
#define CONNECT_REST , jbyteArray param, jboolean netss
#endif
#define JNI_NAME2(lib, f) Java_com_ralvivan_ndk_##lib##_##f
#define JNI_NAME(lib, f) JNI_NAME2(lib, f)

JNIEXPORT void JNICALL JNI_NAME(LIB, setJNIEnv)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL JNI_NAME(LIB, Close)(JNIEnv *env, jobject self) {
}

/* Copies file i of the reader's cache into out; 0 when it isn't there with n bytes. */
static int file(JNIEnv *env, jclass c, int i, jbyte *out, int n) {
    jmethodID get = (*env)->GetStaticMethodID(env, c, "OnGetFileCallBack" SUFFIX, "(I)[B");
    jbyteArray a = (jbyteArray) (*env)->CallStaticObjectMethod(env, c, get, i);
    if (a == NULL || (*env)->GetArrayLength(env, a) != n) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, n, out);
    return 1;
}

JNIEXPORT jboolean JNICALL JNI_NAME(LIB, Connect)(JNIEnv *env, jobject self, jstring ip, jint port, jstring cardid,
        jstring keys, jstring scenes CONNECT_REST) {
    jclass c = (*env)->GetObjectClass(env, self);
    unsigned char f[2 + 1295], out[8 + 1297 + 21 + 38], sum[16] = {0};
    unsigned char *s = f + 2, *p = out + 8;
    int i, n;
    if (!(*env)->CallStaticBooleanMethod(env, c, (*env)->GetStaticMethodID(env, c, "OnReadFileCallBack" SUFFIX, "()Z"))
            || !file(env, c, 1, (jbyte *) s + 14, 256) || !file(env, c, 2, (jbyte *) s + 270, 1024)
            || (s[14] == 0 && s[15] == 0)) {
        (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "OnReceiveError" SUFFIX, "(I)V"), 2);
        return JNI_TRUE;
    }
    /* F = LE16 length | AA AA AA 96 69 | BE16 length | 00 00 90 | BE16 256 | BE16 1024 | text | photo | XOR */
    f[0] = sizeof f & 0xFF; f[1] = sizeof f >> 8;
    memcpy(s, "\xAA\xAA\xAA\x96\x69\x05\x08\x00\x00\x90\x01\x00\x04\x00", 14);
    s[1294] = 0;
    for (i = 5; i < 1294; i++) s[1294] ^= s[i];
    for (i = 0; i < (int) sizeof f; i += 64) {
        n = sizeof f - i < 64 ? sizeof f - i : 64;
        *p++ = n;
        memcpy(p, f + i, n);
        p += n;
    }
    for (i = 0; i < (int) sizeof f; i++) sum[i % 16] ^= f[i];
    memcpy(p, "\xAA\xAA\xAA\xAA\xAA", 5);
    for (i = 0; i < 16; i++) sprintf((char *) p + 5 + 2 * i, "%02X", sum[i]); /* its NUL: the spare last byte */
    p += 37;
    /* The server's reply: 4 bytes, LE16 payload length, 2 bytes, payload. */
    memset(out, 0, 8);
    out[4] = (p - out - 8) & 0xFF; out[5] = (p - out - 8) >> 8;
    jbyteArray frame = (*env)->NewByteArray(env, p - out);
    (*env)->SetByteArrayRegion(env, frame, 0, p - out, (jbyte *) out);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "OnReceiveResult" SUFFIX, "([BI[B)V"),
            frame, (jint) (p - out), (*env)->NewByteArray(env, 0));
    return JNI_TRUE;
}
