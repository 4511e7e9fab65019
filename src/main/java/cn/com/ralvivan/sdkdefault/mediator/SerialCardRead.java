package cn.com.ralvivan.sdkdefault.mediator;

import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SerialCardReader;

/**
 * Serial-port reader. Open makes the reader on the device it names; every other method needs it.
 */
public class SerialCardRead implements ISerialPortReader {
	private SerialCardReader mSerialCardReader;

	@Override
	public boolean Open(String devName) {
		mSerialCardReader = new SerialCardReader(devName);
		return mSerialCardReader.openPort();
	}

	@Override
	public void Close() {
		mSerialCardReader.closePort();
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		return mSerialCardReader.loadIccid(iccid);
	}

	@Override
	public boolean writeSimCard(String imsi, String phoneNumber) {
		return mSerialCardReader.writeImsi(imsi, phoneNumber);
	}
}
