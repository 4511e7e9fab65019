/*
 * Extends BaseOtgReader with a static cache of card files: readBlock polls one entry through
 * OtgBlockTask, and readFiles hands the session to OtgFileLoader. Each construction replaces the
 * static map, which discards entries from any earlier session.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.HashMap;
import java.util.Map;

import cn.com.ralvivan.sdkdefault.usb.BaseOtgReader;

// 定义了Usb设备的读写交互
public final class OtgCardSession extends BaseOtgReader {
    static volatile Map cache;
    private volatile Map buffer;

    public OtgCardSession() {
        buffer = new HashMap();
        cache = new HashMap();
    }

    // 读取卡的数据块
    public final byte[] readBlock(int index) throws Exception {
        OtgBlockTask task = new OtgBlockTask(this, this, cache, index);
        return (byte[]) task.call();
    }

    /**
     * Synchronized on the session, the same monitor OtgBlockTask locks, so a cache poll and a
     * command exchange never overlap; a second null is returned to the caller as is.
     */
    public final synchronized byte[] readCard(byte[] commands) {// 是否能继续发送命令，且读取命令的返回
        byte[] response = null;
        response = transceive(commands);
        if (response == null) {// 若读取结果为空，重新发送命令并读取
            response = transceive(commands);
        }
        if (response != null) {// 若读取结果不为空返回
            DeviceLog.log("SENTER.DEVICE_LOG", "卡返回正常");
        } else {// 若读取结果为空
            DeviceLog.log("SENTER.DEVICE_LOG", "卡返回失败");
            CardStatus status = CardStatus.CARD_LOST;
        }
        return response;
    }

    public final boolean readFiles() {
        OtgFileLoader task = new OtgFileLoader(this);
        return task.readFile();
    }

}
