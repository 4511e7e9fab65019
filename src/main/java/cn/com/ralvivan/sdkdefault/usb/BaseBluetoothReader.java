/*
 * Owns one RFCOMM socket to a paired device and the two streams taken from it. open must succeed
 * before sendCommand or read are useful, and close drops the socket and streams so open can be
 * called again.
 */
package cn.com.ralvivan.sdkdefault.usb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a Bluetooth card reader. Writes return 248 on failure, reads -1.
 */
public class BaseBluetoothReader {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice device;
    private Handler handler;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public BaseBluetoothReader(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    // 连接读卡器
    public boolean open() {
        try {
            // connect blocks until the link is up or fails; on any IOException, close clears the
            // half-built state and false is returned.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            close();
            return false;
        }
        if (handler != null) {
            // Message 144 carries the device name and is posted only after both streams exist.
            handler.obtainMessage(144, device.getName()).sendToTarget();
        }
        return true;
    }

    public boolean close() {
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            return false;
        } finally {
            // The finally nulls the fields even when socket.close throws, so a later open starts
            // fresh.
            socket = null;
            inputStream = null;
            outputStream = null;
        }
        return true;
    }

    public int sendCommand(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            // Before open the stream is null; that NullPointerException is caught here too, and
            // 248 still comes back.
            return 248;
        }
        return 0;
    }

    // Blocks until the reader sends something; returns the byte count.
    public int read(byte[] buffer) {
        try {
            return inputStream.read(buffer);
        } catch (Exception e) {
            return -1;
        }
    }
}
