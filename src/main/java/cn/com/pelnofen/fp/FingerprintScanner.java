/*
 * Wraps a fingerprint sensor reached through native code. A static initializer loads the native
 * libraries, getInstance hands out one shared object, and most operations are native methods
 * returning either an int status or a Result. Status codes are 0 for success and negative
 * otherwise, with device errors from -1000 to -1013 and NO_FINGER at -2005. prepare and finish are
 * the only operations written in Java; each calls the private ledControl twice, once for the
 * sensor LED and once for the board LED.
 */
package cn.com.pelnofen.fp;

import cn.com.pelnofen.util.Result;

public class FingerprintScanner {

    public static final int RESULT_OK = 0;
    /**
     * Device failures run from -1000 to -1013 with no gaps, matching the values IDCardReader
     * declares under the same names.
     */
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
    public static final int DEVICE_NOT_FOUND = -1012;
    // reset失败，请重开设备
    public static final int DEVICE_REOPEN = -1013;

    public static final int NO_FINGER = -2005;

    /**
     * The first pair selects which LED ledControl addresses and the second pair sets its state;
     * they are passed as ledControl's two int arguments, in that order.
     */
    private static final int LED_TYPE_FP = 0;
    private static final int LED_TYPE_BOARD = 1;
    private static final int LED_OFF = 0;
    private static final int LED_ON = 1;

    protected static FingerprintScanner sScanner = null;

    static {
        // If any of these libraries cannot be found, loading this class fails with
        // UnsatisfiedLinkError, so neither getInstance nor any native method can be reached.
        System.loadLibrary("usb-1.0");
        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("AraBMApiFpAlgorithm");
        System.loadLibrary("AraBione");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("AraBMApiFp");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FingerprintScanner getInstance() {
        if (sScanner != null) {
            return sScanner;
        }
        sScanner = new FingerprintScanner();
        return sScanner;
    }

    protected FingerprintScanner() {
    }

    /**
     * 获取SN号
     *
     * @return SN结果
     */
    public native Result getSN();

    /**
     * 打开指纹设备
     *
     * @return 0： 打开指纹设备成功
     * @see #close()
     */
    public native int open();

    /**
     * 关闭指纹指纹设备
     *
     * @return 0： 释放指纹设备成功
     * @see #open()
     */
    public native int close();

    /**
     * 获取驱动版本号
     *
     * @return 驱动版本结果
     */
    public native Result getDriverVersion();

    /**
     * 获取版本号
     *
     * @return 固件版本结果
     */
    public native Result getFirmwareVersion();

    /**
     * 获取传感器名
     *
     * @return 传感器名称结果
     */
    public native Result getSensorName();

    /**
     * 手指上电
     *
     * @return 0 success
     */
    public native int powerOn();

    /**
     * 手指掉电
     *
     * @return 0 success
     */
    public native int powerOff();

    /**
     * 检测手指
     *
     * @return 检测结果
     */
    public native Result hasFinger();

    /**
     * 获取指纹图像
     *
     * @return 获取指纹图像成功, 同时返回指纹图象
     */
    public native Result capture();

    /**
     * 打开指纹和主板LED
     *
     * @return 0 success
     */
    public int prepare() {
        // The sensor LED is switched before the board LED, and neither ledControl status is
        // checked, so this returns RESULT_OK whatever ledControl reports.
        ledControl(LED_TYPE_FP, LED_ON);
        ledControl(LED_TYPE_BOARD, LED_ON);
        return RESULT_OK;
    }

    /**
     * 关闭指纹和主板LED
     *
     * @return 0 success
     */
    public int finish() {
        // Follows the same LED order as prepare and also ignores the ledControl results.
        ledControl(LED_TYPE_FP, LED_OFF);
        ledControl(LED_TYPE_BOARD, LED_OFF);
        return RESULT_OK;
    }

    private native int ledControl(int type, int status);
}
