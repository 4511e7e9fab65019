/*
 * Adapts the IBluetoothReader interface onto one BluetoothThread, which the constructor builds
 * from the caller's Handler and Context and which serves for the adapter's whole life. Every call
 * is forwarded to that thread object: server host and port, the authentication key, connecting and
 * disconnecting a device by MAC address, and card and SIM operations. Reading has two routes.
 * readCard_Sync returns the string from connectAndWait. readCard runs the same call without
 * returning its result, and getCardInfo then obtains one through waitForResult.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothThread;

public class BCardRead implements IBluetoothReader {
	private BluetoothThread mBlueCardReader;

	public BCardRead(Handler mHandler, Context context){
		mBlueCardReader = new BluetoothThread(mHandler, context);
	}

	@Override
	public String getServerAddress() {
		return mBlueCardReader.getHost();
	}

	@Override
	public void setServerAddress(String url) {
		mBlueCardReader.setHost(url);
	}

	@Override
	public int getServerPort() {
		return mBlueCardReader.getPort();
	}

	@Override
	public void setServerPort(int port) {
		mBlueCardReader.setPort(port);
	}

	@Override
	public boolean registerBlueCard(String macAddress) {
		return mBlueCardReader.connectDevice(macAddress);
	}

	@Override
	public void setKey(String authKey) {
		mBlueCardReader.setKeyName(authKey);
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void readCard() {
		mBlueCardReader.connectAndWait();
	}

	@Override
	public String getSerialNumber() {
		return mBlueCardReader.getSerialNumber();
	}

	@Override
	public String getCardInfo() {
		return mBlueCardReader.waitForResult();
	}

	@Override
	public String readCard_Sync() {
		return mBlueCardReader.connectAndWait();
	}

	@Override
	public boolean unRegisterBlueCard() {
		return mBlueCardReader.disconnect();
	}

@Override
public boolean SimInit() {
	return mBlueCardReader.checkDevice();
}

@Override
public int readSimICCID(byte[] iccid) {
	return mBlueCardReader.readCardId(iccid);
}

@Override
public String TransmitCard(String hexCommand) {
	return mBlueCardReader.sendHex(hexCommand);
}

@Override
public boolean writeSimCard(String imsi, String phoneNumber) {
	return mBlueCardReader.writeSimCard(imsi, phoneNumber);
}

	@Override
	public String getApplicationPath(){
		return "";
	}
}
