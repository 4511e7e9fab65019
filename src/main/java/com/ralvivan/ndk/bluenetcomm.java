/*
 * Bridges a native Bluetooth card-reading library to Java. Connect starts a native session, and
 * the static On...CallBack methods serve that native code: they read card files and blocks, send
 * command packets to the reader and read the replies, and pass errors and results to the reader
 * thread. Every callback reads the static fields that the constructor fills, so an instance must
 * exist first, and each new instance replaces the objects all callbacks use. Read and exchange
 * failures come back as false or as a three-byte array of -1 rather than as exceptions.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import android_serialport_api.b;

import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothThread;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.DeviceLog;

public class bluenetcomm {
    private static BluetoothCardReader blueCard;
    private static BluetoothThread mBlueCardReader;
    private static Handler deviceHandler;
    /**
     * Shared across calls and reset to the error code before each send, so a stale value from an
     * earlier exchange never counts as success.
     */
    private static int writeflag = 0;

    public bluenetcomm(BluetoothCardReader blueCard, BluetoothThread mBlueCardReader, Handler deviceHandler) {
        this.blueCard = blueCard;
        this.mBlueCardReader = mBlueCardReader;
        this.deviceHandler = deviceHandler;
    }

    public native void setJNIEnv();

    public native boolean Connect(String ip, int port, String cardid, String keys, String scenes, byte[] param_data, boolean netss);

    public native void Close();

    public native void getICCID();

    /**
     * Any exception, including a NullPointerException when blueCard has not been set, turns into
     * false.
     */
    public static boolean OnReadFileCallBack() {
        boolean result;
        try {
            result = blueCard.readFiles();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static byte[] OnGetFileCallBack(int index) {
        byte[] buf = null;
        try {
            // On an exception the -1 marker is returned at once, and the success log below is
            // skipped.
            buf = blueCard.readBlock(index);
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.log("SENTER.DEVICE_LOG", "ffffff");
            buf = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return buf;
        }

        DeviceLog.log("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + b.b(buf) + String.format(" len=%d", buf.length));
        return buf;
    }

    public static byte[] OnReceiveCallBack(byte[] request, int length) {
        Long currentTimetest1;
        Long currentTimetest2;

        DeviceLog.log("SENTER.DEVICE_LOG", "get ndk datas:" + b.b(request));

        byte[] data = null;
        currentTimetest1 = System.nanoTime();
        try {
            // 248 is the bluetooth write error code
            writeflag = 248;
            // With no card set, writeflag keeps the error code, so the marker is returned without
            // sending anything.
            if (blueCard != null) {
                writeflag = blueCard.sendCommand(request);
            }

            if (writeflag == 248) {
                DeviceLog.log("SENTER.DEVICE_LOG", "writeflag == Error.ERR_BTWRITE");
                data = new byte[]{(byte) -1, (byte) -1, (byte) -1};
                return data;
            }
        } catch (Exception ex) {
            // An exception here returns the failure marker, as a write error does.
            DeviceLog.log("SENTER.DEVICE_LOG", "OnReceiveCallBack err");
            data = new byte[]{(byte) -1, (byte) -1, (byte) -1};
            return data;
        }
        // The response is read outside the try, so an exception thrown here goes to the caller and
        // does not become the marker.
        data = SenterPacketHelper.readResponse(blueCard);

        currentTimetest2 = System.nanoTime();
        // The whole milliseconds come first, then the leftover nanoseconds; for example, 2,500,000
        // ns logs "2ms :500000".
        DeviceLog.log("\u64cd\u4f5c\u65f6\u95f4", (currentTimetest2 - currentTimetest1) / 1000000 + "ms :" + ((currentTimetest2 - currentTimetest1) % 1000000));
        return data;
    }

    public static void OnReceiveSIMError(int errorCode) {

    }

    public static void OnReceiveError(int errorCode) {
        DeviceLog.log("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", errorCode));
        // Needs mBlueCardReader to be set by the constructor; the error code is passed on
        // unchanged.
        mBlueCardReader.onErrorCode(errorCode);
    }

    public static void OnReceiveResult(byte[] frame, int response_code_len, byte[] dn) {

        DeviceLog.log("SENTER.DEVICE_LOG", "get so datas:" + b.b(frame));
        // The frame and dn go to the reader thread; response_code_len is not passed on.
        mBlueCardReader.onCardRead(frame, dn);
    }


    static {
        // Runs when the class is initialised, so the library is loaded before any native method
        // can be called.
        System.loadLibrary("bluenetcomm");
    }
}
