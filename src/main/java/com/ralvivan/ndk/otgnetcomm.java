/*
 * Connects native code to an OTG card reader. Connect starts a native session, and the static
 * callbacks read files and blocks from otgCard, pass command bytes through transceive, and hand
 * errors and results to the reader thread. The no-argument constructor leaves every static field
 * unset, so setotgnetcomm must be called before the callbacks run, and each call replaces the
 * objects that all instances share. Failed reads and exchanges return false or a three-byte array
 * of -1.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import android_serialport_api.b;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.OtgCard;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.OtgCardThread;

public class otgnetcomm {
    private static OtgCardThread motgCardReader;
    private static OtgCard otgCard;
    private static Handler deviceHandler;


    public otgnetcomm() {

    }

    /**
     * Writes to static fields through this, so the values set last apply to every callback,
     * whichever instance set them.
     */
    public void setotgnetcomm(OtgCard otgCard, OtgCardThread cardReader, Handler deviceHandler) {
        this.motgCardReader = cardReader;
        this.otgCard = otgCard;
        this.deviceHandler = deviceHandler;
    }

    public native void setJNIEnv();

    public native boolean Connect(String ip, int port, String cardid, String keys, String scene, byte[] parm, boolean restart);

    public native void Close();

    public static boolean OnReadFileCallBack_otg() {
        DeviceLog.log("SENTER.DEVICE_LOG", "java OnReadFileCallBack_otg");
        boolean result;
        try {
            DeviceLog.log("SENTER.DEVICE_LOG", "java read");
            // A NullPointerException from an unset otgCard is caught below and gives false.
            result = otgCard.readFiles();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    public static byte[] OnGetFileCallBack_otg(int index) {
        byte[] buf = null;
        try {
            // On an exception the -1 marker is returned, and the length log is skipped.
            buf = otgCard.readBlock(index);
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.log("SENTER.DEVICE_LOG", "ffffff");
            buf = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return buf;
        }

        DeviceLog.log("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + b.b(buf) + String.format(" len=%d", buf.length));
        return buf;
    }

    public static byte[] OnReceiveCallBack_otg(byte[] request, int length) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get ndk datas:" + b.b(request));

        byte[] data = null;
        // If otgCard is unset, data stays null and takes the same marker branch as a null
        // transceive reply.
        if (otgCard != null) {
            data = otgCard.transceive(request);
        }
        if (data == null) {
            DeviceLog.log("SENTER.DEVICE_LOG", "ffffff");
            data = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return data;
        } else {
            DeviceLog.log("SENTER.DEVICE_LOG", "return datas:" + b.b(data));
        }
        return data;
    }

    public static void OnReceiveError_otg(int errorCode) {

        DeviceLog.log("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", errorCode));
        // The native error code is passed to the reader thread as a state change; motgCardReader
        // must already be set.
        motgCardReader.onStateChange(errorCode);
    }

    public static void OnReceiveResult_otg(byte[] frame, int response_code_len, byte[] dn) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get so datas:" + b.b(frame));
        DeviceLog.log("SENTER.DEVICE_LOG", "dn:" + b.b(dn));
        // Hands the frame and dn to the reader thread for parsing; response_code_len is not used.
        motgCardReader.parseCardData(frame, dn);
    }

    static {
        // Loads the library during class initialisation, so the native methods are bound before
        // first use.
        System.loadLibrary("otgnetcomm");
    }
}
