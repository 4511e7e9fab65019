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


    /**
     * Static fields stay null until setotgnetcomm runs, and callbacks before that dereference
     * null.
     */
    public otgnetcomm() {

    }

    public void setotgnetcomm(OtgCard ots, OtgCardThread bcr, Handler bgl) {
        // Assigns static fields, so the latest call replaces the state shared by all callbacks.
        this.motgCardReader = bcr;
        this.otgCard = ots;
        this.deviceHandler = bgl;
    }

    public native void setJNIEnv();

    public native boolean Connect(String ip, int port, String cardid, String keys, String scene, byte[] parm, boolean restart);

    public native void Close();

    /**
     * Called from native code; exceptions from readFiles become false.
     */
    public static boolean OnReadFileCallBack_otg() {
        DeviceLog.log("SENTER.DEVICE_LOG", "java OnReadFileCallBack_otg");
        boolean result;
        try {
            DeviceLog.log("SENTER.DEVICE_LOG", "java read");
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
            buf = otgCard.readBlock(index);
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.log("SENTER.DEVICE_LOG", "ffffff");
            buf = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            // Three -1 bytes tell native code the block read failed.
            return buf;
        }

        DeviceLog.log("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + b.b(buf) + String.format(" len=%d", buf.length));
        return buf;
    }

    public static byte[] OnReceiveCallBack_otg(byte[] arg0, int arg1) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get ndk datas:" + b.b(arg0));

        byte[] data = null;
        // A null card leaves data null, which the check below turns into the three -1 byte failure
        // marker.
        if (otgCard != null) {
            data = otgCard.transceive(arg0);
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

    public static void OnReceiveError_otg(int arg0) {

        DeviceLog.log("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", arg0));
        // The native error code is passed on to the reader thread as a state change.
        motgCardReader.onStateChange(arg0);
    }

    public static void OnReceiveResult_otg(byte[] arg0, int response_code_len, byte[] arg1) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get so datas:" + b.b(arg0));
        DeviceLog.log("SENTER.DEVICE_LOG", "dn:" + b.b(arg1));
        motgCardReader.parseCardData(arg0, arg1);
    }

    static {
        System.loadLibrary("otgnetcomm");
    }
}
