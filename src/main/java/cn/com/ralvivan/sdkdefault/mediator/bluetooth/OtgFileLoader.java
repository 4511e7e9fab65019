/*
 * Drives the chunked read through OtgCardSession.readCard while holding the session's lock. For
 * each file index the short command is sent first and its reply only logged; then the shared
 * SenterPacketHelper.header array is patched with offset and length and sent once per chunk. Reply
 * bytes are copied from offset zero into the file buffer, and notify on the session is called
 * after every file has been stored.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android_serialport_api.b;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Reads every file listed in SenterPacketHelper.bufferSizes over OTG in chunks of up to 250 bytes
 * and stores each one in OtgCardSession.cache under its index.
 */
final class OtgFileLoader implements Callable {
	private OtgCardSession session;

	OtgFileLoader(OtgCardSession session) {
		this.session = session;
	}

	public final Boolean readFile() {
		synchronized (session) {
			int size=SenterPacketHelper.bufferSizes.length;
			// Writes below go into the static header array itself, not into a copy.
			byte[] getFileHeader = SenterPacketHelper.header;
			for (int i = 0; i < size; i++) {
				byte[] bb;

				bb = session.readCard(SenterPacketHelper.shortCommands[i]);
				DeviceLog.error("SENTER.DEVICE_LOG",
						"请求文件:" + String.format("%d", i) + "---"
								+ b.b(SenterPacketHelper.shortCommands[i]));
				DeviceLog.error("SENTER.DEVICE_LOG",
						"返回:" + b.b(bb));

				int total_len = SenterPacketHelper.bufferSizes[i];// 所有文件长度
				int j = 0;// 已请求的字节数
				int start = 0;// 整合文件缓存的起始位置
				byte[] file = new byte[total_len];
				DeviceLog.error("SENTER.DEVICE_LOG", "文件长度:" + total_len);
				int re_get = 0;// 读取文件失败次数
				int j_len = 0;

				while (j < total_len) {

					DeviceLog.error(
							"SENTER.NFC_CARD_LOG",
							String.format("重试读身份证开始")
									+ String.format("%d", start));

					byte[] buff = b.a(j);
					getFileHeader[2] = buff[1];
					getFileHeader[3] = buff[0];
					// For total_len 600: chunks at 0 and 250 take 250 bytes and the one at 500
					// takes 100; when j + 250 equals total_len, the else branch still takes a full
					// chunk.
					if (j + 250 > total_len) {
						j_len = total_len - j;
						getFileHeader[4] = (byte) (total_len - j);
						j = total_len;
					} else {
						j_len = 250;
						getFileHeader[4] = (byte) 0xFA;
						j = j + 250;
					}
					// 发送请求命令
					DeviceLog.error("SENTER.DEVICE_LOG", "请求:"
							+ b.b(getFileHeader));
					bb = session.readCard(getFileHeader);
					DeviceLog.error("SENTER.DEVICE_LOG", "请求返回:"
							+ b.b(bb));
					// A reply is accepted when it has at least j_len bytes; re_get is shared by
					// all chunks of one file, so the fourth failure returns false without reaching
					// notify.
					if (bb == null || bb.length < j_len) {
						if (re_get > 2) {
							DeviceLog.error("SENTER.NFC_CARD_LOG",
									String.format("写卡返回失败"));
							return false;
						} else {
							// 重新读
							DeviceLog.error("SENTER.NFC_CARD_LOG",
									String.format("重试读身份证")
											+ String.format("%d", re_get));
							re_get++;
							// Rewinding j repeats the same offset; start stays put, so the retry
							// fills the same slice of file.
							j -= j_len;
							continue;
						}
					}
					DeviceLog.error(
							"SENTER.NFC_CARD_LOG",
							String.format("start = %d,j_len = %d", start,
									j_len));

					System.arraycopy(bb, 0, file, start, j_len);

					DeviceLog.error("SENTER.DEVICE_LOG", "请求返回3:"
							+ b.b(Arrays.copyOfRange(file, start,
									j_len + start)));

					if (start + 250 > total_len) {
						start = total_len;
					} else {
						start = start + 250;

					}

					DeviceLog.error("SENTER.NFC_CARD_LOG",
							String.format("j=%d", j));

					// 整合一份文件成功
					if (j == total_len) {
						OtgCardSession.cache.put(i, file);

						DeviceLog.error("SENTER.DEVICE_LOG",
								"整合文件:" + b.b(file)
										+ String.format("%d", file.length));
					}
				}
			}

			session.notify();
		}

		// Returned outside the lock, after notify.
		return true;
	}

	@Override
	public final Object call() {
		return readFile();
	}
}
