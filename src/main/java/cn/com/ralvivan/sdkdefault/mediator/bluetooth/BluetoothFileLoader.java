/*
 * Loads every card file listed in SenterPacketHelper over the reader's connection and stores each
 * one in BluetoothCardReader.cache under its index. readFileData holds the reader's monitor
 * throughout, so BluetoothBlockTask, which locks the same reader, cannot poll the cache until the
 * load ends. Each file begins with a request command and a no-card check, and its data then
 * arrives either in chunks or in one reply. Any failed send, no-card reply or exhausted retry
 * returns false at once. Every exit calls reader.notify first, so a thread waiting on the reader
 * wakes whether the load succeeded or not.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android_serialport_api.b;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

final class BluetoothFileLoader implements Callable {
	private BluetoothCardReader reader;

	BluetoothFileLoader(BluetoothCardReader reader) {
		this.reader = reader;
	}

	public final Boolean readFileData() {
		synchronized (reader) {

			// When enabled is false, each file is read in chunks of chunkSize bytes. Otherwise each
			// file is fetched in a single command.
			if(!SenterPacketHelper.enabled) {		// 分段读取各文件
				int fileCount = SenterPacketHelper.bufferSizes.length;
				// packetHead refers to SenterPacketHelper.header itself, so the offset and length
				// bytes written below stay in that shared array after the load.
				byte[] packetHead = SenterPacketHelper.header;
				for(int j = 0; j < fileCount; ++j) {
					DeviceLog.log("SENTER.DEVICE_LOG","请求文件:" + String.format("%d", j)
							+ "---" + b.b(SenterPacketHelper.shortCommands[j]));
					//请求文件
					byte[] response = SenterPacketHelper.prependLength(SenterPacketHelper.shortCommands[j]);
					// A sendCommand result of 0xF8 aborts the whole load; files cached before this
					// point remain in the cache.
					if(reader.sendCommand(response)==0XF8) {
						reader.notify();
						return false;
					}
					response =SenterPacketHelper.readResponse(reader);
					if (SenterPacketHelper.isNoCardResponse(response))
					{
						reader.notify();
						return false;
					}

					int size = SenterPacketHelper.bufferSizes[j] ;

					byte[] fileBuffer = new byte[size];


					DeviceLog.log("SENTER.DEVICE_LOG","文件长度:" + size);

					int start = 0;
					// retryCount is set once per file, not per chunk, so a file can have at most
					// three short replies retried in total, and a fourth short reply fails the
					// load.
					int retryCount = 0;
					int readPos = 0;
					// The request header is rewritten for each chunk: bytes 2 and 3 carry the
					// offset with the high byte first, and byte 4 carries the chunk length. With
					// chunkSize 250 and size 1024, the chunks are four of 250 bytes and one of 24.
					while (readPos < size){
						DeviceLog.log("SENTER.NFC_CARD_LOG",String.format("重试读身份证开始") + String.format("%d", start));
						byte[] offset = b.a(readPos);
						packetHead[2] =  offset[1];
						packetHead[3] = offset [0];
						int read_len;
						if(SenterPacketHelper.chunkSize + readPos > size) {
							read_len = size - readPos;
							packetHead[4] = (byte)(size-readPos);
							readPos = size ;
						}else {
							if(SenterPacketHelper.chunkSize == 250) {
								packetHead[4] = (byte)0xFA;
							}else {
								packetHead[4] = (byte)0x50;
							}
							readPos = SenterPacketHelper.chunkSize + readPos;
							read_len = SenterPacketHelper.chunkSize;
						}
						DeviceLog.log("SENTER.DEVICE_LOG","请求:" + b.b(packetHead));
						//发送请求
						int result = reader.sendCommand(SenterPacketHelper.prependLength(packetHead));
						if(result==0XF8) {
							reader.notify();
							DeviceLog.log("SENTER.DEVICE_LOG","c");
							return false;
						}
						//读取返回
						response =SenterPacketHelper.readResponse(reader);
						if (SenterPacketHelper.isNoCardResponse(response))
						{
							DeviceLog.log("SENTER.DEVICE_LOG","d");
							reader.notify();
							return false;
						}

						byte[] response1=SenterPacketHelper.trimToLength(response);
						DeviceLog.log("SENTER.DEVICE_LOG","请求返回:" + b.b(response1));

						if(SenterPacketHelper.readLength(response1) < read_len ) {
							//重试后继续读取
							if(retryCount <= 2) {
								DeviceLog.log("SENTER.NFC_CARD_LOG",String.format("重试读身份证") + String.format("%d", retryCount));
								retryCount ++;
								// Rewinding readPos by the chunk just requested repeats the same
								// offset. For the final chunk readPos had already been set to
								// size, so subtracting read_len returns it to that chunk's start.
								readPos -= read_len;
								continue;
							}
							reader.notify();
							DeviceLog.log("SENTER.DEVICE_LOG","retun >2");
							return false;
						}
						DeviceLog.log("SENTER.NFC_CARD_LOG",String.format("start = %d,j_len = %d" , start,read_len));
						// The first two reply bytes are skipped. start, not readPos, is the write
						// offset, and a retry continues before start advances, so a retried chunk
						// lands where it was meant to.
						System.arraycopy(response1, 2, fileBuffer, start, read_len);
						if(SenterPacketHelper.chunkSize + start > size ) {
							start = size ;
						}else {
							start += SenterPacketHelper.chunkSize;
						}
						//读取完成
						if(readPos == size) {
							// A file reaches the cache only after all its chunks have arrived; a
							// failure partway through leaves nothing under index j.
							BluetoothCardReader.cache.put(j,fileBuffer);
							DeviceLog.log("SENTER.DEVICE_LOG","整合文件:" + b.b(fileBuffer)
									+ String.format("%d", fileBuffer.length));
						}
					}


				}

				DeviceLog.log("SENTER.DEVICE_LOG","ok");

				reader.notify();
				return true;
			}else {							// 整块读取各文件
				int fileCount = SenterPacketHelper.bufferSizes.length;
				for (int index = 0; index < fileCount; ++index) {
					int size = SenterPacketHelper.bufferSizes[index];

					// This log prints shortCommands even though longCommands is the one being
					// sent.
					DeviceLog.log("SENTER.DEVICE_LOG","请求文件hb:" + String.format("%d", index)
							+ "---" + b.b(SenterPacketHelper.shortCommands[index]));
					//请求文件
					byte[] response = SenterPacketHelper.prependLength(SenterPacketHelper.longCommands[index]);
					if(reader.sendCommand(response)==0XF8) {
						reader.notify();
						return false;
					}
					response =SenterPacketHelper.readResponse(reader);
					if (SenterPacketHelper.isNoCardResponse(response))
					{
						reader.notify();
						return false;
					}

					// Data starts after the reply's first two bytes; with size 1024, bytes 2
					// through 1025 are kept. copyOfRange pads with zeros when the reply is
					// shorter, so every cached file is exactly size bytes.
					BluetoothCardReader.cache.put(index, Arrays.copyOfRange(response,2,size + 2));
					DeviceLog.log("SENTER.DEVICE_LOG","整合文件:" + b.b(Arrays.copyOfRange(response,2,size + 2))
							+ String.format("%d", response.length));
				}

				DeviceLog.log("SENTER.DEVICE_LOG","ok");

				reader.notify();
				return true;
			}
		}
	}

	@Override
	public final Object call() {
		return this.readFileData();
	}
}
