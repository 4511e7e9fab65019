package cn.com.ralvivan.mediator;

/**
 * SIM reader on a serial port.
 */
public interface ISerialPortReader {
	/**
	 * Takes the device name to open. Close returns nothing.
	 */
	boolean Open(String devName);

	void Close();

	int readSimICCID(byte[] iccid);

	boolean writeSimCard(String imsi, String phoneNumber);
}
