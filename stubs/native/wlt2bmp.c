/* Stand-in for libwlt2bmp, the licensed decoder of the ID card's data on the handheld. decode takes
 * what readRaw read (the text block of 256 bytes, UTF-16LE, then the photo block of 1024 bytes) and
 * returns as data a JSON text of the card: name, sex, ethnicity, birth, address, cardNo, authority,
 * period, and avatar, the bytes of the photo as a bitmap. The photo's compression is not public:
 * the bitmap is a plain 102 x 126 picture whose rows are grey levels taken from the photo block. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *NATIONS = "汉|蒙古|回|藏|维吾尔|苗|彝|壮|布依|朝鲜|满|侗|瑶|白|土家|哈尼|哈萨克|傣|黎|傈僳|佤|畲|高山|"
        "拉祜|水|东乡|纳西|景颇|柯尔克孜|土|达斡尔|仫佬|羌|布朗|撒拉|毛南|仡佬|锡伯|阿昌|普米|塔吉克|怒|乌孜别克|俄罗斯|"
        "鄂温克|德昂|保安|裕固|京|塔塔尔|独龙|鄂伦春|赫哲|门巴|珞巴|基诺";

/* The text's characters from..from+count as UTF-8 into o, without the padding spaces at the end. */
static char *text(char *o, const unsigned char *t, int from, int count) {
    t += 2 * from;
    while (count > 0 && t[2 * count - 2] == ' ' && t[2 * count - 1] == 0) count--;
    for (int i = 0; i < count; i++) {
        unsigned u = t[2 * i] | t[2 * i + 1] << 8;
        if (u < 0x80) {
            *o++ = u;
        } else if (u < 0x800) {
            *o++ = 0xC0 | u >> 6; *o++ = 0x80 | (u & 0x3F);
        } else {
            *o++ = 0xE0 | u >> 12; *o++ = 0x80 | (u >> 6 & 0x3F); *o++ = 0x80 | (u & 0x3F);
        }
    }
    *o = 0;
    return o;
}

/* A date yyyyMMdd at character from, written as yyyy.MM.dd; anything else (长期) as it is. */
static void date(char *o, const unsigned char *t, int from) {
    char d[9];
    if (text(o, t, from, 8) - o == 8 && o[0] >= '0' && o[0] <= '9') {
        memcpy(d, o, 9);
        sprintf(o, "%.4s.%.2s.%.2s", d, d + 4, d + 6);
    }
}

static void put32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_idcard_IDCardReader_decode(JNIEnv *env, jobject self, jbyteArray raw) {
    jclass rc = (*env)->FindClass(env, "cn/com/pelnofen/util/Result");
    jobject res = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    unsigned char t[256 + 1024], bmp[54 + 308 * 126] = {'B', 'M'};
    char name[64], nation[32], birth[16], address[128], no[40], authority[64], from[16], to[32];
    if (raw == NULL || (*env)->GetArrayLength(env, raw) < (jsize) sizeof t) {
        (*env)->SetIntField(env, res, (*env)->GetFieldID(env, rc, "error", "I"), -1007); /* DECODE_ERROR */
        return res;
    }
    (*env)->GetByteArrayRegion(env, raw, 0, sizeof t, (jbyte *) t);
    text(name, t, 0, 15);
    text(nation, t, 16, 2);
    int code = atoi(nation);
    const char *n = NATIONS;
    for (int i = 1; i < code && code <= 56; i++) n = strchr(n, '|') + 1;
    snprintf(nation, sizeof nation, "%.*s", code >= 1 && code <= 56 ? (int) strcspn(n, "|") : 0, n);
    text(birth, t, 18, 8);
    text(address, t, 26, 35);
    text(no, t, 61, 18);
    text(authority, t, 79, 15);
    date(from, t, 94);
    date(to, t, 102);

    /* 24-bit bitmap, rows from the bottom, 4-byte aligned: 102 * 3 = 306 -> 308 bytes a row */
    put32(bmp + 2, sizeof bmp); put32(bmp + 10, 54); put32(bmp + 14, 40); put32(bmp + 18, 102); put32(bmp + 22, 126);
    bmp[26] = 1; bmp[28] = 24; put32(bmp + 34, 308 * 126);
    for (int y = 0; y < 126; y++) memset(bmp + 54 + 308 * y, t[256 + y], 306);

    char *json = malloc(4096 + 4 * sizeof bmp), *o = json;
    o += sprintf(o, "{\"name\":\"%s\",\"sex\":\"%s\",\"ethnicity\":\"%s\",\"birth\":\"%.4s年%.2s月%.2s日\",\"address\":\"%s\","
            "\"cardNo\":\"%s\",\"authority\":\"%s\",\"period\":\"%s-%s\",\"avatar\":[", name, t[30] == '1' ? "男" : "女",
            nation, birth, birth + 4, birth + 6, address, no, authority, from, to);
    for (size_t i = 0; i < sizeof bmp; i++) o += sprintf(o, i ? ",%d" : "%d", bmp[i]);
    strcpy(o, "]}");
    (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, rc, "data", "Ljava/lang/Object;"), (*env)->NewStringUTF(env, json));
    free(json);
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, rc, "error", "I"), 0);
    return res;
}
