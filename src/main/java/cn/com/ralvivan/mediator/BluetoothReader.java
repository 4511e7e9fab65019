/*
 * Forwards each public call unchanged to a BCardRead built from the given handler and context,
 * held through the IBluetoothReader interface. The wrapper keeps no state of its own, so results
 * and return codes are whatever BCardRead gives, and only part of that interface is reachable
 * through it.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;

/**
 * Bluetooth card reader for the app; results and progress go to the handler.
 */
public class BluetoothReader {
	private IBluetoothReader reader;

	/**
	 * The BCardRead is created once here and used for the wrapper's whole life; a different
	 * handler or context needs a new wrapper.
	 */
	public BluetoothReader(Handler handler, Context context) {
		reader = new BCardRead(handler, context);
	}

	public void setServerAddress(String url) {
		reader.setServerAddress(url);
	}

	public void setServerPort(int port) {
		reader.setServerPort(port);
	}

	public boolean registerBlueCard(String macAddress) {
		return reader.registerBlueCard(macAddress);
	}

	public boolean unRegisterBlueCard() {
		return reader.unRegisterBlueCard();
	}

	public String readCard_Sync() {
		return reader.readCard_Sync();
	}

	public boolean SimInit() {
		return reader.SimInit();
	}

	public int readSimICCID(byte[] iccid) {
		return reader.readSimICCID(iccid);
	}

	public String TransmitCard(String hexCommand) {
		return reader.TransmitCard(hexCommand);
	}

	public boolean writeSimCard(String imsi, String phoneNumber) {
		return reader.writeSimCard(imsi, phoneNumber);
	}
}
