/*
 * Application subclass that holds one H264CodecSDK and one PPDataSDK instance, both null until
 * set, exposed through plain getters and setters.
 */
package com.daldevik.Activity;

import android.app.Application;

import com.galviro.h264codec.H264CodecSDK;
import com.galviro.ppdata.PPDataSDK;

public class myapp extends Application
{
	private H264CodecSDK h264SDK = null;
	private PPDataSDK ppSDK = null;

	public PPDataSDK getPpSDK() {
		return ppSDK;
	}

	public void setPpSDK(PPDataSDK ppSDK) {
		this.ppSDK = ppSDK;
	}

	public H264CodecSDK getH264SDK() {
		return h264SDK;
	}
	public void setH264SDK(H264CodecSDK h264SDK) {
		this.h264SDK = h264SDK;
	}
}
