package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.usb.UsbCardTransport;

import java.util.HashMap;
import java.util.Map;

/**
 * USB (OTG) reader session: the bulk link plus the card files read for the native client, kept in
 * a static cache shared by all instances; each new instance replaces it.
 */
public final class OtgCard extends UsbCardTransport {

    /**
     * volatile so that every thread sees the cache that the newest instance put in place.
     */
    static volatile Map fileCache;

    public OtgCard(UsbManager usbManager, UsbDevice usbDevice) {
        super(usbManager, usbDevice);
        // Constructing any OtgCard drops whatever an earlier instance had cached.
        fileCache = new HashMap();
    }

    public final byte[] readBlock(int index) throws Exception {
        // Blocks until the cache holds this index or the wait times out.
        ResponseWaiter task = new ResponseWaiter(this, this, fileCache, index);
        // The waiter's result is cast to byte[], so it must be block bytes.
        return (byte[]) task.call();
    }

    public final boolean readFiles() {
        BluetoothFileTask task = new BluetoothFileTask(this);
        return task.readFile();
    }
}
