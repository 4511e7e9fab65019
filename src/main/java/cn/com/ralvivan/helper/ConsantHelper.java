/*
 * Holds integer message codes for the stages of reading a card, plus string constants for a
 * version and for log keys.
 */
package cn.com.ralvivan.helper;

public final class ConsantHelper {

    /***********************************************************************
     *1xxxxxxx：start类
     * 消息
     */
	public static final int READ_CARD_START = 10000001;

    /***********************************************************************
     *2xxxxxxx：progress类
     * 消息
     */
	public static final int READ_CARD_PROGRESS = 20000002;

    /***********************************************************************
     *3xxxxxxx：result类
     * 消息
     */
	public static final int READ_CARD_SUCCESS = 30000003;
	/**
	 * The first of the eight digits marks the category, so 30000004 is a result message while
	 * 40000004 below is a completion message; every value stays distinct across categories.
	 */
	public static final int READ_CARD_RESULT = 30000004;

    /***********************************************************************
     *9xxxxxxx：error类
     * 消息
     */
    public static final int SERVER_CANNOT_CONNECT = 90000001;

    /***********************************************************************
     *9xxxxxxx：warning类
     * 消息
     */
    public static final int READ_CARD_WARNING = 90000008;

    /**
     * Errors and warnings share the leading 9, so only the full value tells SERVER_CANNOT_CONNECT,
     * READ_CARD_WARNING and READ_CARD_FAILED apart.
     */
    public static final int READ_CARD_FAILED = 90000009;


    /***********************************************************************
     *4xxxxxxx：complete类
     * 消息
     */
	public static final int READ_PHOTO_SUCESS = 40000004;


	public static final String VERSION = "4";


	/**
	 * All three log keys share the SENTER. prefix.
	 */
	public static final String STAGE_LOG = "SENTER.STAGE_LOG";
	public static final String DEVICE_LOG = "SENTER.DEVICE_LOG";
	public static final String CARD_LOG = "SENTER.NFC_CARD_LOG";
}
