/*
 * Adapts the IOTGCardReader interface onto one OtgCardThread, created in the constructor from the
 * caller's Handler and Context. Most methods forward to an OtgCardThread method with a different
 * name: registerOTGCard opens the USB device, SimInit sends a handshake, readSimICCID hands the
 * caller's byte array to authenticateCard, and getSerialNumber returns the model suffix. Reading
 * has two routes. readCard only prepares a session, and getCardInfo then waits for its result.
 * readCard_Sync calls OtgCardThread.readCard directly and returns its string.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.OtgCardThread;

public class OCardRead implements IOTGCardReader {
	private OtgCardThread mOTGCardReader;

	public OCardRead(Handler mHandler, Context context){
		mOTGCardReader = new OtgCardThread(mHandler, context);
	}

	@Override
	public int getServerPort() {
		return mOTGCardReader.getPort();
	}

	@Override
	public String getSerialNumber() {
		return mOTGCardReader.getModelSuffix();
	}

	@Override
	public boolean registerOTGCard() {
		return mOTGCardReader.openUsbDevice();
	}

	@Override
	public void setKey(String key) {
		mOTGCardReader.setAuthKey(key);
	}

	@Override
	public String getServerAddress() {
		return mOTGCardReader.getHost();
	}

	@Override
	public void setServerAddress(String url) {
		mOTGCardReader.setHost(url);
	}

	@Override
	public void setServerPort(int port) {
		mOTGCardReader.setPort(port);
	}

	@Override
	public void readCard(){
		mOTGCardReader.prepareSession();
	}

	@Override
	public String getCardInfo(){
		return mOTGCardReader.waitForResult();
	}

	@Override
	public String readCard_Sync(){
		return mOTGCardReader.readCard();
	}

	@Override
	public boolean SimInit() {
		return mOTGCardReader.sendHandshake();
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		return mOTGCardReader.authenticateCard(iccid);
	}

	@Override
	public String TransmitCard(String hexCommand) {
		return mOTGCardReader.sendHexCommand(hexCommand);
	}

	@Override
	public boolean writeSimCard(String imsi, String phoneNumber) {
		return mOTGCardReader.writeSimCard(imsi, phoneNumber);
	}

	@Override
	public String getApplicationPath() {
		return mOTGCardReader.getFilesDirPath();
	}
}
