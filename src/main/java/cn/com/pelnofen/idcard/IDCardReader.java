/*
 * Wraps an ID card reader module through native code and shares one lazily created instance from
 * getInstance. Device errors use the same -1000 to -1013 codes as FingerprintScanner, while
 * card-specific problems use -3000 to -3002. The Java method read composes two native calls,
 * readRaw and then decode, which can also be called separately.
 */
package cn.com.pelnofen.idcard;

import cn.com.pelnofen.util.Result;

public class IDCardReader {

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1000;
    public static final int WRONG_CONNECTION = -1001;
    public static final int DEVICE_BUSY = -1002;
    public static final int DEVICE_NOT_OPEN = -1003;
    public static final int TIMEOUT = -1004;
    public static final int NO_PERMISSION = -1005;
    public static final int WRONG_PARAMETER = -1006;
    public static final int DECODE_ERROR = -1007;
    public static final int INIT_FAIL = -1008;
    public static final int UNKNOWN_ERROR = -1009;
    public static final int NOT_SUPPORT = -1010;
    public static final int NOT_ENOUGH_MEMORY = -1011;
    /**
     * Card outcomes start at -3000, apart from the shared device range; DEVICE_NOT_FOUND below
     * belongs to the device range despite where it sits.
     */
    public static final int NO_CARD = -3000;
    public static final int INVALID_CARD = -3001;
    public static final int INVALID_DECODE_LIB = -3002;
    public static final int DEVICE_NOT_FOUND = -1012;

    // IDCardReader reset失败，请重开设备
    public static final int DEVICE_REOPEN = -1013;


    protected static IDCardReader sReader = null;

    static {
        // Loading this class fails with UnsatisfiedLinkError if any of these libraries is missing.
        System.loadLibrary("wlt2bmp");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("AraBMApiIdcard");
    }

    public static IDCardReader getInstance() {
        if (sReader != null) return sReader;
        sReader = new IDCardReader();
        return sReader;
    }

    protected IDCardReader() {
    }

    /**
     * 获取SN号
     *
     * @return SN结果
     */
    public native Result getSN();

    /**
     * 打开身份证模块
     *
     * @return 0 success
     */
    public native int open();

    /**
     * 关闭身份证模块
     *
     * @return 0 success
     */
    public native int close();

    /**
     * 获取驱动版本号
     *
     * @return 驱动版本结果
     */
    public native Result getDriverVersion();

    /**
     * 身份证模块上电
     *
     * @return 0 success
     */
    public native int powerOn();

    /**
     * 身份证模块掉电
     *
     * @return 0 success
     */
    public native int powerOff();

    /**
     * 基本信息和头像
     *
     * @return 身份证数据结构
     */
    public native Result readID();

    public native Result readRaw();

    public native Result decode(byte[] wxesp_data);

    /**
     * 读卡包括基本信息头像
     *
     * @return 身份证数据结构
     */
    public Result read() {
        // The Result from readRaw carries an error code and, on success, a payload in data that
        // decode expects to be a byte array.
        Result res = readRaw();
        // Any non-zero error, for example NO_CARD (-3000), returns the raw Result unchanged, and
        // decode is never called.
        if (res.error != RESULT_OK) {
            return res;
        }
        // The cast assumes a successful readRaw stores a byte[] in data; any other type throws
        // ClassCastException. The Result from decode replaces the raw one entirely.
        res = decode((byte[]) res.data);
        return res;
    }

}
