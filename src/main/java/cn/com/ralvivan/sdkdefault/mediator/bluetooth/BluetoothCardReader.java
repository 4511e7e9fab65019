/*
 * Extends BaseBluetoothReader with a static file cache keyed by file index: readFiles fills it
 * through BluetoothFileLoader, and readBlock polls one entry through BluetoothBlockTask. Each
 * construction replaces the static map, which discards files loaded by any earlier instance.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.usb.BaseBluetoothReader;

import java.util.HashMap;
import java.util.Map;

public final class BluetoothCardReader extends BaseBluetoothReader {

	static volatile Map cache;

	public BluetoothCardReader(BluetoothDevice mDevice, Handler mHandler) {
		super(mDevice, mHandler);
		cache = new HashMap();
	}

	public final byte[] readBlock(int index) throws Exception {
		BluetoothBlockTask task = new BluetoothBlockTask(this, this, cache, index);
		return (byte[]) task.call();
	}

	public final boolean readFiles() {
		BluetoothFileLoader task = new BluetoothFileLoader(this);
		return task.readFileData();
	}

}
