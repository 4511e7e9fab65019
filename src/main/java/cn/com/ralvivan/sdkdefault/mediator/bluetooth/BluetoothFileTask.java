/*
 * Reads each file whose length is listed in SenterPacketHelper.bufferSizes through the OtgCard
 * session and stores it in OtgCard.fileCache under its index, holding the session's lock for the
 * whole read. When SenterPacketHelper.enabled is false, each file is first announced with its
 * short command and then fetched piece by piece by patching offset and length into the shared
 * header packet, skipping each reply's first two bytes. When it is true, one long command per file
 * returns the whole file. A successful read ends with notify on the session, waking a thread
 * waiting on it; call just runs readFile so the task can be submitted to an executor.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android_serialport_api.b;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import java.util.Arrays;
import java.util.concurrent.Callable;

final class BluetoothFileTask implements Callable {
	private OtgCard session;

	BluetoothFileTask(OtgCard session) {
		this.session = session;
	}

	/**
	 * Returns false as soon as one file cannot be read; files stored in the cache before that stay
	 * there.
	 */
	public final Boolean readFile() {
		synchronized (session) {
			if (!(SenterPacketHelper.enabled)) {

				byte[] bb;

				int size = SenterPacketHelper.bufferSizes.length;
				// getFileHeader refers to the static SenterPacketHelper.header array itself, so
				// the offset and length bytes written below change that shared array in place.
				byte getFileHeader[] = SenterPacketHelper.header;
				for (int i = 0; i < size; i++) {
					DeviceLog.error("SENTER.DEVICE_LOG",
							"请求文件:" + String.format("%d", i) + "---"
									+ b.b(SenterPacketHelper.shortCommands[i]));
					// The reply to the short command is only logged; bb is overwritten by the
					// first chunk request.
					bb = session.transceive(SenterPacketHelper
							.padToBlock(SenterPacketHelper.shortCommands[i]));// 短命令

					DeviceLog.error("SENTER.DEVICE_LOG",
							"请求文件:" + String.format("%d", i) + "---"
									+ b.b(bb));
					DeviceLog.error("SENTER.DEVICE_LOG", "返回:" + b.b(bb));

					int total_len = SenterPacketHelper.bufferSizes[i];// 所有文件长度
					int j = 0;// 已请求的字节数
					int start = 0;// 整合文件缓存的起始位置
					byte[] file = new byte[total_len];
					DeviceLog.error("SENTER.DEVICE_LOG", "文件长度:" + total_len);
					int re_get = 0;// 读取文件失败次数
					int j_len = 0;

					// Example with chunkSize 250 and total_len 1295: requests at offsets 0, 250,
					// 500, 750 and 1000 take 250 bytes each and the one at 1250 takes the
					// remaining 45; with total_len 1000 the request at 750 still takes a full 250,
					// because the test is strictly greater.
					while (j < total_len) {

						DeviceLog.error("SENTER.NFC_CARD_LOG",
								String.format("重试读身份证开始")
										+ String.format("%d", start));

						byte[] buff = b.a(j);
						// Bytes 2 and 3 of the header are taken from buff in reverse order.
						getFileHeader[2] = buff[1];
						getFileHeader[3] = buff[0];
						// The chunk size comes from SenterPacketHelper.chunkSize. The length byte is
						// 0xFA (250) when it equals 250, otherwise 0x50 (80), so any other chunk
						// size gets a length byte that does not match it.
						if (j + SenterPacketHelper.chunkSize > total_len) {
							j_len = total_len - j;
							getFileHeader[4] = (byte) (total_len - j);
							j = total_len;

							DeviceLog.error(
									"SENTER.DEVICE_LOG",
									"请求:"
											+ b.b(getFileHeader));
							bb = session.transceive(SenterPacketHelper
									.padToBlock(getFileHeader));
						} else {
							if (SenterPacketHelper.chunkSize == 250) {
								getFileHeader[4] = (byte) 0xFA;
							} else {
								getFileHeader[4] = (byte) 0x50;
							}
							j_len = SenterPacketHelper.chunkSize;
							j = j + SenterPacketHelper.chunkSize;
							// 发送请求命令
							DeviceLog.error("SENTER.DEVICE_LOG", "请求:"
									+ b.b(getFileHeader));
							bb = session.transceive(SenterPacketHelper
									.padToBlock(getFileHeader));
						}
						DeviceLog.error("SENTER.DEVICE_LOG", "请求返回:"
								+ b.b(bb));
						// The length check counts the 2 leading bytes skipped below.
						if (bb == null || bb.length < j_len + 2) {
							// re_get counts failures across the whole file, not per chunk, so the
							// fourth failed reply within one file ends the read with false.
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
								// Undoing j makes the same offset be requested again; start was
								// not advanced, so the retried chunk lands in the same slice of
								// file.
								j -= j_len;
								continue;
							}
						}

						DeviceLog.error(
								"SENTER.NFC_CARD_LOG",
								String.format("start = %d,j_len = %d", start,
										j_len));

						System.arraycopy(bb, 2, file, start, j_len);

						DeviceLog.error("SENTER.DEVICE_LOG", "请求返回3:"
								+ b.b(Arrays.copyOfRange(file, start,
										j_len + start)));

						// start moves in step with j, so after the short last chunk it equals
						// total_len.
						if (start + SenterPacketHelper.chunkSize > total_len) {
							start = total_len;
						} else {
							start = start + SenterPacketHelper.chunkSize;

						}
						DeviceLog.error("SENTER.NFC_CARD_LOG",
								String.format("j=%d", j));

						// 整合一份文件成功
						if (j == total_len) {
							OtgCard.fileCache.put(i, file);

							DeviceLog.error("SENTER.DEVICE_LOG",
									"整合文件:" + b.b(file)
											+ String.format("%d", file.length));
						}
					}
				}

				session.notify();
				return true;
			}
			// Reached only when SenterPacketHelper.enabled is true.
			int size=SenterPacketHelper.bufferSizes.length;

			byte[] bb;

			for (int i = 0; i < size; i++) {
				int total_len = SenterPacketHelper.bufferSizes[i];// 所有文件长度
				DeviceLog.error("SENTER.DEVICE_LOG",
						"请求文件:" + String.format("%d", i) + "---"
								+ b.b(SenterPacketHelper.shortCommands[i]));
				// The log line prints the short command, but the long command is what gets sent.
				// copyOfRange pads with zeros if the reply is shorter than total_len + 2; no reply
				// ends the read with false.
				bb = session.transceive(SenterPacketHelper
						.padToBlock(SenterPacketHelper.longCommands[i]));// 长命令
				if (bb == null) {
					return false;
				}
				OtgCard.fileCache.put(i, Arrays.copyOfRange(
						bb, 2, total_len + 2));

				DeviceLog.error("SENTER.DEVICE_LOG",
						"整合文件:" + b.b(Arrays.copyOfRange(bb, 2, total_len + 2))+String.format("%d", bb.length));

			}
			session.notify();
			return true;

		}
	}

	@Override
	public final Object call() {
		return readFile();
	}
}
