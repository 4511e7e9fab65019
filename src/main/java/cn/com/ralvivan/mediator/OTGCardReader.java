package cn.com.ralvivan.mediator;

/**
 * USB (OTG) card reader.
 */
public class OTGCardReader {
	/**
	 * Separate from NFCardReader.READER_STATUS, although both hold only READ_START.
	 */
	public enum READER_STATUS {
		READ_START
	}
}
