package cn.com.ralvivan.sdkdefault.helper;

/**
 * Text for the reader's message and error codes.
 */
public final class Error {

    public static String GetErrorText(int code) {
        switch (code) {
            case 248:
                return "蓝牙写数据失败";
            case 10000001:
                return "正在读卡......";
            case 20000002:
                return "读卡进行中";
            case 30000003:
                return "读卡成功";
            case 40000004:
                return "照片解码完成";
            case 90000001:
                return "服务器无法连接";
            case 90000008:
                return "读卡失败: 卡片丢失,或读取错误!";
            case 90000009:
                return "读卡失败";
            default:
                return "未知错误: " + code;
        }
    }
}
