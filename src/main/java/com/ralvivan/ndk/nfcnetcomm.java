/*
 * Connects native code to an NFC card session. Connect starts the native session, and the static
 * callbacks read files and blocks from the cached card, pass command bytes to it through readCard,
 * and hand the final frame to the reader thread. Every callback uses the static fields that the
 * constructor fills, so the constructor must run first, and the most recent instance replaces the
 * objects for all callbacks. Failed reads and exchanges return false or a three-byte array of -1.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import android_serialport_api.b;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.NfcDeviceThread;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.OtgCardSession;

public class nfcnetcomm {
    private static OtgCardSession cachedNFCCard;
    private static NfcDeviceThread mnfcReadCard;
    private static Handler deviceHandler;

    public nfcnetcomm(OtgCardSession cachedNFCCard, NfcDeviceThread mnfcReadCard, Handler deviceHandler) {
        this.cachedNFCCard = cachedNFCCard;
        this.mnfcReadCard = mnfcReadCard;
        this.deviceHandler = deviceHandler;
    }

    public native void setJNIEnv();

    public native boolean Connect(String ip, int port, String cardid, String keys, String scenes);

    public native void Close();

    public static boolean OnReadFileCallBack_nfc() {
        boolean result;
        try {
            // Any exception, including one from an unset card, gives false.
            result = cachedNFCCard.readFiles();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static byte[] OnGetFileCallBack_nfc(int index) {
        byte[] buf = null;
        try {
            // On an exception the -1 marker is returned, and the length log is skipped.
            buf = cachedNFCCard.readBlock(index);
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.log("SENTER.DEVICE_LOG", "ffffff");
            buf = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return buf;
        }

        DeviceLog.log("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + b.b(buf) + String.format(" len=%d", buf.length));
        return buf;
    }

    public static byte[] OnReceiveCallBack_nfc(byte[] request, int length) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get ndk datas:" + b.b(request));

        byte[] data = null;
        // Commands are sent only over a connected session; a disconnected card and a null reply
        // both end in the -1 marker.
        if (cachedNFCCard.isConnected()) {
            data = cachedNFCCard.readCard(request);
            if (data == null) {
                data = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            }
        } else {
            DeviceLog.log("SENTER.DEVICE_LOG", "cachedNFCCard.isConnect");
            data = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return data;
        }
        return data;
    }

    public static void OnReceiveError_nfc(int errorCode) {

        DeviceLog.log("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", errorCode));
        // Static call; the error code is only logged, not forwarded.
        NfcDeviceThread.sendCardError();
    }

    public static void OnReceiveResult_nfc(byte[] frame, int response_code_len, byte[] dn) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get so datas:" + b.b(frame));
        DeviceLog.log("SENTER.DEVICE_LOG", "dn:" + b.b(dn));
        // Needs mnfcReadCard to be set by the constructor; response_code_len is only received, not
        // passed on.
        mnfcReadCard.handleCardData(frame, dn);
    }

    static {
        // Loads the library when the class is initialised, before any native call.
        System.loadLibrary("nfcnetcomm");
    }
}
