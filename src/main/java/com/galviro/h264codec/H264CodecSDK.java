/*
 * Wraps a native codec library: the native methods cover Speex, H.264 video and AAC audio encoding
 * and decoding, plus YUV420sp rotation and cropping. Native output comes back through the four
 * *_JavaCB methods, whose names and JNI signatures H264SDK_RegEvents hands to the native side.
 * Each callback packs its arguments into a Bundle and sends a Message to the static handler. The
 * handler's handleMessage unpacks them on its looper thread and calls the current H264CodecEvent
 * listener. The static initializer loads every native library when the class is first used, before
 * any native method can run.
 */
package com.galviro.h264codec;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class H264CodecSDK 
{
	/**
	 * Listener read by MainHandler when a message is handled; while it is null, arriving events
	 * are dropped.
	 */
	H264CodecEvent	h264Event = null;
	
	public native boolean RegSDK(String kename,String key);
	

	public native boolean H264Init();
	public native void H264Uinit();

	public native boolean SpeexOpen(int encode_quality,int sample_rate,boolean dec_enh_enable,boolean enc_vad_enable,boolean enc_dtx_enable);
	public native boolean SpeexClose();
	public native int SpeexGetDecFrameSize();
	public native int SpeexGetEncFrameSize();
	public native int SpeexEncode(byte[]In,int nInLen,byte[]Out,int nOutLen);
	public native int SpeexDecode(byte[]In,int nInLen,byte[]Out,int nOutLen);
	
	public native boolean H264VideoOpenEncoder(int width, int height, int videotype,int nFramerate,int nBitrate, int nGopSize,int GOP_Model); 
	public native boolean H264VideoEncodeRGB(byte[] rgbData, int rgbSize,int nWidth,int nHeight);
	public native boolean H264VideoCloseEncoder();
	
	public native boolean H264VideoOpenDecoder(int video_width, int video_height);
	public native boolean H264VideoDecodeToRgbFrame(byte[] h264Data, int h264Size);
	public native boolean H264VideoDecodeToYuvFrame(byte[] h264Data, int h264Size);
	public native boolean H264VideoCloseDecoder();

	public native boolean H264AudioOpenEncoder(int audioencoder, int samplerate,int channels);
	public native boolean H264AudioEncode(byte[] pcmSrcData, int pcmSrcSize);
	public native boolean H264AudioCloseEncoder();

	public native boolean H264AudioOpenDecoder(int audiodecoder, int samplerate,int channels);
	public native boolean H264AudioDecode(byte[] aacSrcData, int aacSrcSize);
	public native boolean H264AudioCloseDecoder();
	
	public native int X264CompressBuffer(int videotype, byte[] yuv420Buf,int nBufSize, int compressscale, byte[] compressBuf, int buflen);


	public native void	YUV420spRotate90(byte[] src, byte[] des, int srcWidth, int srcHeight);//顺时针旋转90度
	public native void	YUV420spRotateNegative90(byte[] src, byte[] des, int srcWidth, int srcHeight);//逆时针旋转90度
	public native boolean	YUV420spCut(byte[] src_yuv, int src_w, int src_h, byte[] dst_yuv, int dst_left, int dst_top, int dst_right, int dst_bottom, int dstwidth, int dstheight,int edittype);//裁剪
	public native boolean	X264CompressBegin(int width, int height,int videotype,int bitrate,int fps);
	public native boolean	X264CompressEnd();
	public native boolean	AACCompressBegin(int audiotype, int samplerate,int bitrate);
	public native int	AACCompressBuffer(byte[] rawbuffer, int rawlen,byte[] compresbuffer, int compresslen);
	public native boolean	AACCompressEnd();
	
	/**
	 * dllfunc is the name of a Java method on this class and sign is its JNI type descriptor, as
	 * passed in H264SDK_RegEvents.
	 */
	public native boolean	H264RegEvent(int nEvent,String dllfunc, String sign);//注册回调函数
	
	public H264CodecSDK()
	{
		// mHandler is static, so each new instance replaces the handler shared by all instances.
		// Because MainHandler is an inner class, callbacks from any instance reach the listener of
		// the most recently constructed one. The no-argument Handler constructor binds to the
		// calling thread's Looper, so construction throws on a thread without one.
		mHandler=new MainHandler();
	}


	/**
	 * These ids are both the event number given to H264RegEvent and the "EVENT" tag that
	 * handleMessage branches on, so the two uses must stay in step.
	 */
	public final int		CB_EVENT_H264OUTPUT		 		= 0;
	public final int		CB_EVENT_AACOUTPUT		 		= 1;
	public final int		CB_EVENT_RGB24DISPLAY			= 2;
	public final int		CB_EVENT_PCMPLAY			   	= 3;
	
	static MainHandler		 mHandler;
		
	//由本地库调用的回调函数
	public void OnH264OutputEvent_JavaCB(byte[] H264Buf, int nBufSize, int nKeyFrame, int PictType)
	{
		// Sending a message instead of calling the listener directly moves delivery onto the
		// handler's looper thread.
		Message tMsg=new Message();
		Bundle tBundle=new Bundle();

		tBundle.putInt("EVENT", CB_EVENT_H264OUTPUT);
		tBundle.putByteArray("BUF",H264Buf);
		tBundle.putInt("SIZE", nBufSize);
		tBundle.putInt("KEYFRAME",nKeyFrame);
		tBundle.putInt("PICTYPE",PictType);
		
		tMsg.setData(tBundle);
		mHandler.sendMessage(tMsg);
	}
	/**
	 * The AAC event carries only the buffer and its size, so no extra keys are stored.
	 */
	public void OnAACOutputEvent_JavaCB(byte[] AacBuf, int nBufSize)
	{
		Message tMsg=new Message();
		Bundle tBundle=new Bundle();

		tBundle.putInt("EVENT", CB_EVENT_AACOUTPUT);
		tBundle.putByteArray("BUF",AacBuf);
		tBundle.putInt("SIZE", nBufSize);
		
		
		tMsg.setData(tBundle);
		mHandler.sendMessage(tMsg);
	}
	/**
	 * Frame dimensions travel with the buffer under "WIDTH" and "HEIGHT" so the listener can
	 * interpret the RGB24 bytes.
	 */
	public void OnRGB24DisplayEvent_JavaCB(byte[] RgbBuf, int BufSize, int nWidth, int nHeight)
	{
		Message tMsg=new Message();
		Bundle tBundle=new Bundle();

		tBundle.putInt("EVENT", CB_EVENT_RGB24DISPLAY);
		tBundle.putByteArray("BUF",RgbBuf);
		tBundle.putInt("SIZE", BufSize);
		tBundle.putInt("WIDTH", nWidth);
		tBundle.putInt("HEIGHT", nHeight);
		
		
		tMsg.setData(tBundle);
		mHandler.sendMessage(tMsg);
	}
	public void OnPCMPlayEvent_JavaCB(byte[] PCMBuf, int BufSize)
	{
		Message tMsg=new Message();
		Bundle tBundle=new Bundle();

		tBundle.putInt("EVENT", CB_EVENT_PCMPLAY);
		tBundle.putByteArray("BUF",PCMBuf);
		tBundle.putInt("SIZE", BufSize);

		tMsg.setData(tBundle);
		mHandler.sendMessage(tMsg);
	}
	
	//注册库中的事件
	public void H264SDK_RegEvents(H264CodecEvent Event)
	{
		h264Event=Event;
		
		// "([BIII)V" describes byte[], int, int, int returning void, matching
		// OnH264OutputEvent_JavaCB. Renaming a callback or changing its parameters requires
		// changing these strings too.
		H264RegEvent(CB_EVENT_H264OUTPUT,"OnH264OutputEvent_JavaCB","([BIII)V");
		H264RegEvent(CB_EVENT_AACOUTPUT,"OnAACOutputEvent_JavaCB","([BI)V");
		// Same descriptor as the H.264 event because the RGB callback also takes a byte array and
		// three ints.
		H264RegEvent(CB_EVENT_RGB24DISPLAY,"OnRGB24DisplayEvent_JavaCB","([BIII)V");
		H264RegEvent(CB_EVENT_PCMPLAY,"OnPCMPlayEvent_JavaCB","([BI)V");
	}

	/**
	 * Swaps only the listener; unlike H264SDK_RegEvents it does not register anything with the
	 * native side.
	 */
	public void H264SDK_SetEvents(H264CodecEvent Event)
	{
		h264Event=Event;
	}

	//所有回调函数入口
	class  MainHandler extends Handler
	{
        public MainHandler() 
        {
            super();
        }
        /**
         * Binds to the given looper instead of the constructing thread's.
         */
        public  MainHandler(Looper looper)
        {
            super(looper);
        }
        @Override
        public  void handleMessage(Message nMsg)
        {
            super.handleMessage(nMsg);
    		// Events handled before a listener is set are discarded, not queued.
    		if(h264Event!=null)
        	{
    			
                Bundle tBundle=nMsg.getData();

                // Bundle.getInt returns 0 for a missing key, which equals CB_EVENT_H264OUTPUT. A
                // message without "EVENT" would therefore take the H.264 branch.
                int nEvent=tBundle.getInt("EVENT");
                if(nEvent==CB_EVENT_H264OUTPUT)
                {
                	byte[]	H264Buf=tBundle.getByteArray("BUF");
                	int 	nBufSize=tBundle.getInt("SIZE");
                	int 	nKeyFrame=tBundle.getInt("KEYFRAME");
                	int 	PictType=tBundle.getInt("PICTYPE");
                	h264Event.OnH264OutputEvent(H264Buf, nBufSize, nKeyFrame, PictType);
                }
                else if(nEvent==CB_EVENT_AACOUTPUT)
                {
                	byte[]	AacBuf=tBundle.getByteArray("BUF");
                	int 	nBufSize=tBundle.getInt("SIZE");
                	h264Event.OnAACOutputEvent(AacBuf, nBufSize);
                }
                else if(nEvent==CB_EVENT_RGB24DISPLAY)
                {
                	byte[]	RgbBuf=tBundle.getByteArray("BUF");
                	int 	BufSize=tBundle.getInt("SIZE");
                	int 	nWidth=tBundle.getInt("WIDTH");
                	int 	nHeight=tBundle.getInt("HEIGHT");
                	h264Event.OnRGB24DisplayEvent(RgbBuf, BufSize, nWidth, nHeight);
                }
                else if(nEvent==CB_EVENT_PCMPLAY)
                {
                	byte[]	PCMBuf=tBundle.getByteArray("BUF");
                	int 	BufSize=tBundle.getInt("SIZE");
                	h264Event.OnPCMPlayEvent(PCMBuf, BufSize);
                }
        	}
        }
	}
	
	static {
		// The supporting libraries load first and H264Codec last, so the libraries it links
		// against are already in the process. Any failure throws UnsatisfiedLinkError during class
		// initialization.
		System.loadLibrary("avutil");
		System.loadLibrary("swscale");
		System.loadLibrary("avcodec");
		System.loadLibrary("avfilter");
		System.loadLibrary("avformat");
		System.loadLibrary("speex");
		System.loadLibrary("SDL2");
		System.loadLibrary("H264Codec");
	}

}
