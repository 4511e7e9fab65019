/*
 * Decoder side of Coder: OpenCoder, StartCodec and CloseCoder forward to private native init,
 * decode and uninit calls. StartCodec decodes one input buffer into outBuffer and returns the
 * native result unchanged. It logs the elapsed milliseconds and that result.
 */
package com.norvedex.h264coder;

import android.util.Log;
import android.view.Surface;

public class H264Decoder extends Coder {
	public H264Decoder() {
	}

	private native long InitDecoder();

	private native int UninitDecoder();

	private native int DecoderNal(byte[] in, int insize, byte[] out);

	public native int GetH264Width();

	public native int GetH264Height();

	public native void setSurface(Surface surface);

	@Override
	public long OpenCoder() {
		Log.v("norvedex", "OpenDecoder...");
		return InitDecoder();
	}

	@Override
	public int CloseCoder() {
		Log.v("norvedex", "CloseDecoder...");
		return UninitDecoder();
	}

	@Override
	public int StartCodec(byte[] inBuffer, int inLen, byte[] outBuffer) {
		long begin = System.currentTimeMillis();

		int len = DecoderNal(inBuffer, inLen, outBuffer);

		long end = System.currentTimeMillis();
		Log.v("norvedex", "Decoder [use time]:" + (end - begin));
		Log.v("norvedex", "Decoder buffer length is " + len);
		return len;
	}

	@Override
	public int CoderType() {
		// Type id 2 marks a decoder; H264Encoder returns 1.
		return 2;
	}
}
