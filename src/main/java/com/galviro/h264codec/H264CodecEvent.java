/*
 * Callbacks that H264CodecSDK's handler forwards: encoded H.264 and AAC chunks, decoded RGB24
 * frames and PCM audio.
 */
package com.galviro.h264codec;

public interface H264CodecEvent {
	void OnH264OutputEvent(byte[] H264Buf, int nBufSize, int nKeyFrame, int PictType);
	void OnAACOutputEvent(byte[] AacBuf, int nBufSize);
	void OnRGB24DisplayEvent(byte[] RgbBuf, int BufSize, int nWidth, int nHeight);
	void OnPCMPlayEvent(byte[] PCMBuf, int BufSize);
}
