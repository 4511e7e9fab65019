/*
 * Encoder side of Coder: it keeps a frame size, 320x240 unless set, which OpenCoder uses to
 * initialise the native encoder. StartCodec also uses that size to bound its output. Configuration
 * setters and encoding are forwarded to native methods, and StartCodec logs timing and output
 * length.
 */
package com.norvedex.h264coder;

import android.util.Log;

public class H264Encoder extends Coder {
	public static final int BASELINE = 0;
	public static final int MAIN = 1;
	public static final int HIGH = 2;
	
	public static final int X264_RC_CQP = 0;
    public static final int X264_RC_CRF = 1;
    public static final int X264_RC_ABR = 2;
	
	private int mWidth = 320;
	private int mHeight = 240;
	
	private String TAG = "norvedex : Encoder";
	
	public H264Encoder() {
	}

	public H264Encoder(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Changes only the Java fields. A native encoder that is already open keeps its size, while
	 * StartCodec's output limit changes immediately.
	 */
	public void setResolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	private native long InitEncoder(int width, int height);
	private native int UnInitEncoder();
	private native int Encode(int Framerate, byte[] in, int insize, byte[] out, int outsize);
	
	public native void SetBitrate(int bitrate);
	public native void SetProfile(int profile);
	public native void SetFps(int fps);
	public native void SetKeyIntMax(int keyIntMax);
	public native void SetKeyIntMin(int keyIntMin);
	public native void SetRcMethod(int rcMethod);
	public native void SetQpMax(int qpMax);
	public native void SetQpMin(int qpMin);
	public native void SetQpStep(int qpStep);
	
	
	/**
	 * Opens with the given size without updating mWidth and mHeight. StartCodec therefore still
	 * bounds output by the stored size.
	 */
	public long OpenCoder(int width, int height) {
		return InitEncoder(width, height);
	}
	
	@Override
	public long OpenCoder() {
		return InitEncoder(mWidth, mHeight);
	}
	
	@Override
	public int CloseCoder() {
		return UnInitEncoder();
	}

	@Override
	public int StartCodec(byte[] inBuffer, int inLen, byte[] outBuffer) {
		long begin = System.currentTimeMillis();
        
        // The output limit passed is mWidth*mHeight, not outBuffer.length; with the default
        // 320x240 that is 76800 bytes, so outBuffer should hold at least that. The framerate
        // argument is fixed at 1.
        int len = Encode(1, inBuffer, inLen, outBuffer, mWidth * mHeight);

        long end = System.currentTimeMillis();
        Log.v("norvedex", "Encoder [use time]:" + (end - begin));
        Log.v("norvedex", "Encoder buffer length is " + len);
        
        return len;
	}

	@Override
	public int CoderType() {
		// Type id 1 marks an encoder; H264Decoder returns 2.
		return 1;
	}
}
