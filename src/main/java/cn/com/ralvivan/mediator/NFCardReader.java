package cn.com.ralvivan.mediator;

/**
 * NFC card reader.
 */
public class NFCardReader {
	/**
	 * READ_START is the only status this enum defines.
	 */
	public enum READER_STATUS {
		READ_START
	}
}
