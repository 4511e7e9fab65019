/*
 * Polls the responses map for the byte array under key while holding the session lock, sleeping 12
 * ms between checks. It returns whatever is stored there, and throws when nothing has arrived.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

public final class ResponseWaiter implements Callable {
	private int retryCount;
	private Map responses;
	private int key;
	private OtgCard session;

	ResponseWaiter(OtgCard owner, OtgCard session,
			Map responses, int key) {
		retryCount = 0;
		this.responses = responses;
		this.key = key;
		this.session = session;
	}

	@Override
	public final Object call() throws Exception {
		synchronized (session) {
			// 等待响应，最多轮询4次
			for (;;) {
				if (responses.get(key) == null || ((byte[]) responses.get(key)).length < 2) {
					try {
						Thread.sleep(12L);
						retryCount += 1;
						// Only completed sleeps count, so at most four sleeps run before giving
						// up; an interrupted sleep is caught and retried without counting.
						if (retryCount < 4)
							continue;
						break;
					} catch (InterruptedException interruptedException) {
						DeviceLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
						continue;
					}
				}
				break;
			}
			// A reply shorter than two bytes is still returned; only null fails.
			if (responses.get(key) == null) {
				throw new Exception("NFC卡读取失败!");
			}
		}
		return responses.get(key);
	}
}
