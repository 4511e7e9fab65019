/*
 * Waits for one file in OtgCardSession's cache and returns it. call holds the session's monitor
 * and sleeps 12 ms between checks, for at most two counted sleeps; an interrupted sleep is logged
 * but not counted. It stops early once the entry holds two or more bytes, throws if the entry is
 * still missing, and otherwise returns it even when it is shorter.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

final class OtgBlockTask implements Callable {
    private Map cache;
    private int index;
    private OtgCardSession reader;
    private int attempts = 0;

    OtgBlockTask(OtgCardSession owner, OtgCardSession reader, Map cache, int index) {
        this.cache = cache;
        this.index = index;
        this.reader = reader;
    }

    @Override
    public final Object call() throws Exception {
        synchronized (reader) {

            do {
                if (cache.get(index) != null && ((byte[]) cache.get(index)).length >= 2) {
                    break;
                }

                try {
                    Thread.sleep(12L);
                    attempts++;
                } catch (InterruptedException e) {
                    DeviceLog.log("SENTER.NFC_CARD_LOG", "Interrupted!");
                }
            } while (attempts < 2);

            if (cache.get(index) == null) {
                throw new Exception("NFC卡读取失败!");
            }
        }

        return cache.get(index);
    }
}
