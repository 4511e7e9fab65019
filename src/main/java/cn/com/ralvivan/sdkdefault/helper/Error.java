/*
 * Maps an integer code from the reader layer to a Chinese message for display; a code without a
 * case gets an unknown-error text that carries the number.
 */
package cn.com.ralvivan.sdkdefault.helper;

import cn.com.ralvivan.helper.ConsantHelper;

/**
 * Text for the reader's message and error codes.
 */
public final class Error {

    public static String GetErrorText(int code) {
        switch (code) {
            // 248 is the value BaseBluetoothReader.sendCommand returns when a Bluetooth write
            // fails.
            case 248:
                return "蓝牙写数据失败";
            case ConsantHelper.READ_CARD_START:
                return "正在读卡......";
            case ConsantHelper.READ_CARD_PROGRESS:
                return "读卡进行中";
            case ConsantHelper.READ_CARD_SUCCESS:
                return "读卡成功";
            case ConsantHelper.READ_PHOTO_SUCESS:
                return "照片解码完成";
            case ConsantHelper.SERVER_CANNOT_CONNECT:
                return "服务器无法连接";
            case ConsantHelper.READ_CARD_WARNING:
                return "读卡失败: 卡片丢失,或读取错误!";
            case ConsantHelper.READ_CARD_FAILED:
                return "读卡失败";
            default:
                return "未知错误: " + code;
        }
    }
}
