package cn.com.ralvivan.sdkdefault.mediator;

import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SerialCardReader;

/**
 * Serial-port reader. mSerialCardReader is never assigned here, so every method needs it to be set
 * first.
 */
public class SerialCardRead implements ISerialPortReader {
	private SerialCardReader mSerialCardReader;

	@Override
	public boolean Open(String DevName) {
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
	public boolean writeSimCard(String systemPLMN, String ImsiPLMN) {
		return mSerialCardReader.writeImsi(systemPLMN, ImsiPLMN);
	}
}
