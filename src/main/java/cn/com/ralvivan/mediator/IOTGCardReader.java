/*
 * Declares the same server, key, card-read and SIM operations as IBluetoothReader, but
 * registerOTGCard takes no device address and there is no isConnected or unregister call.
 */
package cn.com.ralvivan.mediator;

/**
 * ID card / SIM reader on a USB (OTG) link.
 */
public interface IOTGCardReader {
	int getServerPort();

	String getSerialNumber();

	boolean registerOTGCard();

	void setKey(String key);

	String getServerAddress();

	void setServerAddress(String url);

	void setServerPort(int port);

	void readCard();

	String getCardInfo();

	String readCard_Sync();

	boolean SimInit();

	int readSimICCID(byte[] iccid);

	String TransmitCard(String hexCommand);

	boolean writeSimCard(String imsi, String phoneNumber);

	String getApplicationPath();
}
