/*
 * Sends byte commands to a USB card device and collects its replies over bulk transfers. The
 * constructor opens the device and claims its first interface, using endpoint 1 for sending and
 * endpoint 0 for receiving. The caller needs permission for the device beforehand, since
 * openDevice returns null without it. transceive pads each command to 64 bytes, sends it, reads a
 * 64-byte reply, rejects error headers and reads further 64-byte packets when the reply's first
 * two bytes call for more. transceive and close are synchronized on the instance, so exchanges do
 * not interleave and close waits for a running one.
 */
package cn.com.ralvivan.sdkdefault.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class UsbCardTransport {
    private UsbManager usbManager = null;
    private UsbDevice device = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    public UsbCardTransport(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.device = usbDevice;

        usbInterface = this.device.getInterface(0);
        outEndpoint = usbInterface.getEndpoint(1);
        inEndpoint = usbInterface.getEndpoint(0);

        int vendorId = this.device.getVendorId();
        int productId = this.device.getProductId();

        connection = this.usbManager.openDevice(usbDevice);
        // Passing true lets Android detach a kernel driver already bound to the interface.
        connection.claimInterface(usbInterface, true);

    }

    // 判断返回头是否为错误码
    private synchronized boolean isErrorResponse(byte[] response) {
        boolean result = false;

        byte[] heads1 = new byte[]{
                0x05, 0x00, 0x6D, 0x00
        };
        byte[] heads2 = new byte[]{
                0x03, 0x00, (byte) 0xF0, 0x00
        };

        byte[] tmp;

        tmp = Arrays.copyOfRange(response, 0, 4);
        result = Arrays.equals(heads1, tmp) || Arrays.equals(heads2, tmp);

        return result;
    }

    /**
     * Each call waits up to 3000 ms and returns the byte count, or a negative value on failure.
     */
    private synchronized int readResponse(byte[] response) {
        return connection.bulkTransfer(inEndpoint, response, response.length, 3000);
    }


    public final String getSerial() {
        return connection.getSerial();
    }

    /**
     * Returns null when the write fails three times, when the command matches initData, when the
     * first read fails or returns nothing, or when the reply starts with an error header.
     */
    public final synchronized byte[] transceive(byte[] commands) {

        byte[] response = null;
        byte[] response2 = null;
        int len = 0;
        byte[] initData = new byte[]{
                0x40,0x00,(byte)0xAA,(byte)0xAA ,(byte)0xAA ,(byte)0x96 ,0x69
        };

        // For example, a 10-byte command goes out as 64 bytes with 54 trailing zeros; a command of
        // 64 bytes or more is sent unchanged.
        if (commands.length < 64) {// 不足64字节时补0
            int i = 0;
            byte[] padded = new byte[64];
            Arrays.fill(padded, (byte) 0x00);
            for (; i < commands.length; i++) {
                padded[i] = commands[i];
            }
            commands = padded;
        }

        long start_time = System.nanoTime();

        response = new byte[64];
        Arrays.fill(response, (byte) 0x00);

        // A write counts as successful only when the whole command goes out, so there are up to
        // three attempts before giving up.
        int res = connection.bulkTransfer(outEndpoint, commands, commands.length, 3000);
        if (res != commands.length) {
            res = connection.bulkTransfer(outEndpoint, commands, commands.length, 3000);
        }
        if (res != commands.length) {
            res = connection.bulkTransfer(outEndpoint, commands, commands.length, 3000);
        }

        if (res != commands.length) {
            return null;
        }

        // 初始化命令不读取返回
        if(Arrays.equals(Arrays.copyOfRange(commands, 0, 7), initData)){
            return null;
        }
        res = connection.bulkTransfer(inEndpoint, response, response.length, 3000);

        long end_time = System.nanoTime();
        if (res < 0) {
            return null;
        } else if (res == 0) {
            return null;
        } else {
            if(isErrorResponse(response)) { //为错误返回
                return null;
            }
            byte[] lengthBytes = new byte[] {
                response[0], response[1]
            };
            // len comes from passing the first two reply bytes to b.a, and each further packet
            // read counts for 64. For len 200, 136 remain after the first packet, then three more
            // reads are made and len ends at -56.
            len = android_serialport_api.b.a(lengthBytes);
            if (len - 64 > 0) {
                len = len - 64;
                response2 = response;
                do {
                    byte[] response1 = new byte[64];
                    int readlen = readResponse(response1);
                    // A failed or empty follow-up read ends the loop and returns the packets
                    // gathered so far instead of null.
                    if (readlen <= 0) {
                        return response2;
                    }
                    response2 = android_serialport_api.b.a(response2, response1);
                    len = len - 64;
                } while (len > 0);
            }else {
                response2=response;
            }
        }
        return response2;
    }

    public final synchronized void close() {
        connection.close();
    }


}
