/*
 * Contract for a card reader reached over Bluetooth: server address and port, pairing by MAC
 * address and release, a void readCard beside a string-returning readCard_Sync, and SIM calls for
 * ICCID, raw hex commands and writing.
 */
package cn.com.ralvivan.mediator;

/**
 * ID card / SIM reader on a Bluetooth link.
 */
public interface IBluetoothReader {
	String getServerAddress();

	void setServerAddress(String url);

	int getServerPort();

	void setServerPort(int port);

	boolean registerBlueCard(String macAddress);

	void setKey(String authKey);

	boolean isConnected();

	void readCard();

	String getSerialNumber();

	String getCardInfo();

	String readCard_Sync();

	boolean unRegisterBlueCard();

	boolean SimInit();

	int readSimICCID(byte[] iccid);

	String TransmitCard(String hexCommand);

	boolean writeSimCard(String imsi, String phoneNumber);

	String getApplicationPath();
}
