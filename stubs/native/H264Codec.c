/* Stand-in for libH264Codec, the maker's codec engine behind com.galviro.h264codec.H264CodecSDK (its
 * encoders, decoders and picture tools on FFmpeg, Speex and SDL2, which the class loads first). The
 * engine is not rebuilt here: RegSDK, its licence registration, refuses every key, and every other
 * call does no codec work, reports failure (false, 0) and leaves the buffers it is given as they are.
 * No event is ever raised, so H264RegEvent registers nothing. */
#include <jni.h>

#define FAILS(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_galviro_h264codec_H264CodecSDK_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) { return 0; }
#define DOES_NOTHING(name, ...) \
    JNIEXPORT void JNICALL Java_com_galviro_h264codec_H264CodecSDK_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) {}

FAILS(jboolean, RegSDK, jstring name, jstring key)
FAILS(jboolean, H264Init)
DOES_NOTHING(H264Uinit)

FAILS(jboolean, SpeexOpen, jint quality, jint rate, jboolean enhance, jboolean vad, jboolean dtx)
FAILS(jboolean, SpeexClose)
FAILS(jint, SpeexGetDecFrameSize)
FAILS(jint, SpeexGetEncFrameSize)
FAILS(jint, SpeexEncode, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
FAILS(jint, SpeexDecode, jbyteArray in, jint inLen, jbyteArray out, jint outLen)

FAILS(jboolean, H264VideoOpenEncoder, jint w, jint h, jint type, jint fps, jint bitrate, jint gop, jint gopModel)
FAILS(jboolean, H264VideoEncodeRGB, jbyteArray rgb, jint size, jint w, jint h)
FAILS(jboolean, H264VideoCloseEncoder)
FAILS(jboolean, H264VideoOpenDecoder, jint w, jint h)
FAILS(jboolean, H264VideoDecodeToRgbFrame, jbyteArray h264, jint size)
FAILS(jboolean, H264VideoDecodeToYuvFrame, jbyteArray h264, jint size)
FAILS(jboolean, H264VideoCloseDecoder)

FAILS(jboolean, H264AudioOpenEncoder, jint encoder, jint rate, jint channels)
FAILS(jboolean, H264AudioEncode, jbyteArray pcm, jint size)
FAILS(jboolean, H264AudioCloseEncoder)
FAILS(jboolean, H264AudioOpenDecoder, jint decoder, jint rate, jint channels)
FAILS(jboolean, H264AudioDecode, jbyteArray aac, jint size)
FAILS(jboolean, H264AudioCloseDecoder)

FAILS(jint, X264CompressBuffer, jint type, jbyteArray yuv, jint size, jint scale, jbyteArray out, jint outLen)
DOES_NOTHING(YUV420spRotate90, jbyteArray src, jbyteArray des, jint w, jint h)
DOES_NOTHING(YUV420spRotateNegative90, jbyteArray src, jbyteArray des, jint w, jint h)
FAILS(jboolean, YUV420spCut, jbyteArray src, jint srcW, jint srcH, jbyteArray dst, jint left, jint top, jint right,
        jint bottom, jint dstW, jint dstH, jint editType)
FAILS(jboolean, X264CompressBegin, jint w, jint h, jint type, jint bitrate, jint fps)
FAILS(jboolean, X264CompressEnd)
FAILS(jboolean, AACCompressBegin, jint type, jint rate, jint bitrate)
FAILS(jint, AACCompressBuffer, jbyteArray raw, jint rawLen, jbyteArray out, jint outLen)
FAILS(jboolean, AACCompressEnd)

FAILS(jboolean, H264RegEvent, jint event, jstring method, jstring signature)
