/*
 * Stand-in for the native library h264encoder of com.norvedex.h264coder.H264Encoder (its x264-based
 * encoder). Plain: each frame (NV12, the size given to InitEncoder) is scaled to half and written as
 * one H.264 intra picture of PCM macroblocks (Annex B: SPS, PPS, IDR slice), which any decoder plays.
 * Its rate-control settings (SetBitrate and the others) are accepted and change nothing, as PCM
 * pictures have no rate control. The decoder of the same library (com.norvedex.h264coder.H264Decoder)
 * hands the Annex B bytes to FFmpeg's libavcodec and writes each decoded picture as I420 (Y, U, V);
 * there is no renderer here, so setSurface takes the surface and draws nothing.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

static int width, height, idr;

typedef struct { unsigned char *p; int n, cap, bits, acc; } Bits;

static void put(Bits *b, unsigned v, int n) {
    while (n-- > 0) {
        b->acc = b->acc << 1 | (v >> n & 1);
        if (++b->bits == 8) {
            if (b->n < b->cap) b->p[b->n] = b->acc;
            b->n++, b->bits = 0, b->acc = 0;
        }
    }
}

static void ue(Bits *b, unsigned v) {
    int n = 0;
    while ((v + 1) >> (n + 1)) n++;
    put(b, 0, n);
    put(b, v + 1, n + 1);
}

static void trailing(Bits *b) {
    put(b, 1, 1);
    while (b->bits) put(b, 0, 1);
}

/* Writes the start code and NAL unit of rbsp, with emulation prevention bytes; the new length. */
static int nal(unsigned char *out, int n, int cap, int header, const unsigned char *rbsp, int len) {
    int zeros = 0;
    const unsigned char start[] = {0, 0, 0, 1, header};
    for (int i = 0; i < 5; i++) if (n < cap) out[n++] = start[i]; else return cap + 1;
    for (int i = 0; i < len; i++) {
        if (zeros == 2 && rbsp[i] <= 3) { if (n >= cap) return cap + 1; out[n++] = 3; zeros = 0; }
        if (n >= cap) return cap + 1;
        out[n++] = rbsp[i];
        zeros = rbsp[i] ? 0 : zeros + 1;
    }
    return n;
}

/* The half-size sample at (x, y) of a plane with pairs interleaved (step 2) or not (step 1). */
static int half(const unsigned char *pl, int w, int h, int step, int x, int y) {
    if (x > w / 2 - 1) x = w / 2 - 1;
    if (y > h / 2 - 1) y = h / 2 - 1;
    const unsigned char *s = pl + 2 * y * w * step + 2 * x * step;
    int v = (s[0] + s[step] + s[w * step] + s[w * step + step] + 2) / 4;
    return v ? v : 1;
}

JNIEXPORT jlong JNICALL Java_com_norvedex_h264coder_H264Encoder_InitEncoder(JNIEnv *env, jobject o, jint w, jint h) {
    if (w < 4 || h < 4 || w % 4 || h % 4) return 0;
    width = w, height = h, idr = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Encoder_UnInitEncoder(JNIEnv *env, jobject o) {
    width = height = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Encoder_Encode(JNIEnv *env, jobject o, jint fps,
        jbyteArray in, jint insize, jbyteArray out, jint outsize) {
    int w2 = width / 2, h2 = height / 2, mbw = (w2 + 15) / 16, mbh = (h2 + 15) / 16;
    if (!width || insize < width * height * 3 / 2 || (*env)->GetArrayLength(env, in) < insize
            || (*env)->GetArrayLength(env, out) < outsize) return -1;
    int cap = mbw * mbh * 400 + 64, n = 0;
    unsigned char rbsp[cap], res[outsize > 0 ? outsize : 1];
    jbyte *yuv = (*env)->GetByteArrayElements(env, in, NULL);
    const unsigned char *y = (unsigned char *) yuv, *uv = y + width * height;
    Bits b = {rbsp, 0, cap, 0, 0};

    put(&b, 66, 8); put(&b, 0, 8); put(&b, 30, 8);                 /* baseline profile, level 3 */
    ue(&b, 0); ue(&b, 0); ue(&b, 2); ue(&b, 0); put(&b, 0, 1);      /* ids, frame_num bits, poc type 2 */
    ue(&b, mbw - 1); ue(&b, mbh - 1); put(&b, 3, 2);                /* size in macroblocks, frames only */
    put(&b, mbw * 16 > w2 || mbh * 16 > h2, 1);
    if (mbw * 16 > w2 || mbh * 16 > h2) { ue(&b, 0); ue(&b, (mbw * 16 - w2) / 2); ue(&b, 0); ue(&b, (mbh * 16 - h2) / 2); }
    put(&b, 0, 1); trailing(&b);
    n = nal(res, n, outsize, 0x67, rbsp, b.n);

    b.n = 0;
    ue(&b, 0); ue(&b, 0); put(&b, 0, 2); ue(&b, 0); ue(&b, 0); ue(&b, 0); put(&b, 0, 3);   /* CAVLC */
    put(&b, 7, 3); put(&b, 1, 1); put(&b, 0, 2); trailing(&b);    /* qp offsets 0, deblocking control */
    n = nal(res, n, outsize, 0x68, rbsp, b.n);

    b.n = 0;
    ue(&b, 0); ue(&b, 7); ue(&b, 0); put(&b, 0, 4); ue(&b, idr ^= 1); /* I slice, frame_num 0, idr_pic_id */
    put(&b, 0, 2); put(&b, 1, 1); ue(&b, 1);                         /* ref marking, qp delta 0, no deblocking */
    for (int my = 0; my < mbh; my++)
        for (int mx = 0; mx < mbw; mx++) {
            ue(&b, 25);                                              /* I_PCM */
            while (b.bits) put(&b, 0, 1);
            for (int j = 0; j < 256; j++) put(&b, half(y, width, height, 1, mx * 16 + j % 16, my * 16 + j / 16), 8);
            for (int c = 0; c < 2; c++)
                for (int j = 0; j < 64; j++)
                    put(&b, half(uv + c, width / 2, height / 2, 2, mx * 8 + j % 8, my * 8 + j / 8), 8);
        }
    trailing(&b);
    (*env)->ReleaseByteArrayElements(env, in, yuv, JNI_ABORT);
    n = b.n > cap ? outsize + 1 : nal(res, n, outsize, 0x65, rbsp, b.n);
    if (n > outsize) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) res);
    return n;
}

JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetBitrate(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetProfile(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetFps(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetKeyIntMax(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetKeyIntMin(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetRcMethod(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetQpMax(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetQpMin(JNIEnv *env, jobject o, jint v) {}
JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Encoder_SetQpStep(JNIEnv *env, jobject o, jint v) {}

static AVCodecContext *decoder;
static AVPacket *packet;
static AVFrame *picture;
static int decodedWidth, decodedHeight;

JNIEXPORT jlong JNICALL Java_com_norvedex_h264coder_H264Decoder_InitDecoder(JNIEnv *env, jobject o) {
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    decoder = avcodec_alloc_context3(codec);
    decoder->flags |= AV_CODEC_FLAG_LOW_DELAY;                       /* a picture as soon as it is whole, */
    decoder->flags2 |= AV_CODEC_FLAG2_CHUNKS;                        /* fed in any pieces, NAL by NAL */
    if (avcodec_open2(decoder, codec, NULL) < 0) {
        avcodec_free_context(&decoder);
        return 0;
    }
    packet = av_packet_alloc();
    picture = av_frame_alloc();
    return (jlong) (intptr_t) decoder;
}

JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Decoder_UninitDecoder(JNIEnv *env, jobject o) {
    av_frame_free(&picture);
    av_packet_free(&packet);
    avcodec_free_context(&decoder);
    decodedWidth = decodedHeight = 0;
    return 0;
}

/* Decodes the bytes given; the length of the last picture completed, written to out, 0 for none. */
JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Decoder_DecoderNal(JNIEnv *env, jobject o, jbyteArray in,
        jint insize, jbyteArray out) {
    if (!decoder || insize < 0 || (*env)->GetArrayLength(env, in) < insize) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    packet->data = (uint8_t *) bytes;
    packet->size = insize;
    int ret = avcodec_send_packet(decoder, packet), n = 0;              /* copies the bytes */
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    while (ret >= 0 && (ret = avcodec_receive_frame(decoder, picture)) == 0) {
        int w = picture->width, h = picture->height, at = 0;
        if (picture->format != AV_PIX_FMT_YUV420P && picture->format != AV_PIX_FMT_YUVJ420P) ret = -1;
        n = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
        if ((*env)->GetArrayLength(env, out) < n) ret = -1;
        for (int p = 0; p < 3 && ret == 0; p++) {
            int pw = p ? (w + 1) / 2 : w, ph = p ? (h + 1) / 2 : h;
            for (int row = 0; row < ph; row++, at += pw)
                (*env)->SetByteArrayRegion(env, out, at, pw, (jbyte *) picture->data[p] + row * picture->linesize[p]);
        }
        decodedWidth = w, decodedHeight = h;
        av_frame_unref(picture);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? n : -1;
}

JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Decoder_GetH264Width(JNIEnv *env, jobject o) {
    return decodedWidth;
}

JNIEXPORT jint JNICALL Java_com_norvedex_h264coder_H264Decoder_GetH264Height(JNIEnv *env, jobject o) {
    return decodedHeight;
}

JNIEXPORT void JNICALL Java_com_norvedex_h264coder_H264Decoder_setSurface(JNIEnv *env, jobject o, jobject surface) {}
