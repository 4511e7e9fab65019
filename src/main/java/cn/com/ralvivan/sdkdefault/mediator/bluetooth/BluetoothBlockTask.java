/*
 * Waits briefly for one file in BluetoothCardReader's cache and returns it. call locks the reader
 * and checks the entry at index every 12 ms, for at most four counted sleeps, and stops early once
 * the entry holds two or more bytes. A missing entry then raises an exception, while a shorter
 * non-null one is still returned.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

public final class BluetoothBlockTask implements Callable {
	private Map cache;
	private int index;
	private BluetoothCardReader reader;
	private int attempts = 0;

	BluetoothBlockTask(BluetoothCardReader owner, BluetoothCardReader reader, Map cache, int index) {
		this.cache = cache;
		this.index = index;
		this.reader = reader;
	}

	@Override
	public final Object call() throws Exception {
		synchronized (reader) {

			do {
				if (cache.get(index) != null && ((byte[]) cache.get(index)).length >= 2) {
					break;
				}

				try {
					Thread.sleep(12L);
					attempts++;
				} catch (InterruptedException e) {
					DeviceLog.log("SENTER.NFC_CARD_LOG","Interrupted!");
				}
			} while (attempts < 4);

			if (cache.get(index) == null) {
				throw new Exception("NFC卡读取失败!");
			}
		}

		return cache.get(index);
	}
}
