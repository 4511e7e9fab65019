/*
 * Handles reading events on the given Looper, applies them to a BluetoothThread's shared fields,
 * and passes results on to its uiHandler when one is set. Error events tear the attempt down: the
 * pending flag is cleared, netComm is closed and the thread pauses 100 ms. They also spend one
 * unit of the static BluetoothThread.sessionState, which acts as a retry budget. While that budget
 * stays at zero or above the handler reconnects; otherwise it disconnects, releases netComm and
 * reports the failure. A success event copies the IdentityCard fields into reader.card, reformats
 * the dates and passes the card on, and the photo event then marks the read finished.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardEventHandler extends Handler {
	private BluetoothThread reader;

	CardEventHandler(BluetoothThread reader, Looper looper) {
		super(looper);
		this.reader = reader;
	}

	@Override
	public final void handleMessage(Message msg) {
		Message msg1;
		switch (msg.what) {
			// With no connection, sessionState is forced to -1 before the decrement, so this error
			// never retries. Example: sessionState 1 becomes 0 and the read reconnects; the next
			// failure makes it -1, and READ_CARD_FAILED is sent.
			case 10002: {
				if(reader.connection != null) {
					reader.returnCode = reader.connection.sendCommand(SenterPacketHelper.startPacketShort) ;
				}else {
					BluetoothThread.sessionState = -1;
				}
				BluetoothThread.setPending(reader, false);
				reader.finished = false;
				reader.connected = false;
				reader.netComm.Close();
				SystemClock.sleep(100);
				BluetoothThread.sessionState--;
				DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"+BluetoothThread.sessionState);
				if(BluetoothThread.sessionState >= 0) {
					reader.netComm.setJNIEnv();
					reader.connected = true;
					reader.connect();
				}else {
					reader.finished = false;
					reader.state = 2;
					reader.disconnect();

					BluetoothThread.releaseNetComm(reader, null);
					if(reader.uiHandler != null) {
						reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
					}
					reader.connected = false;
				}
				break;
			}
			// Same teardown as the card error case above, but it never reconnects whatever
			// sessionState holds, and it leaves state unchanged.
			case ConsantHelper.READ_CARD_WARNING: {
				if(reader.connection != null) {
					reader.returnCode = reader.connection.sendCommand(SenterPacketHelper.startPacketShort) ;
				}else {
					BluetoothThread.sessionState = -1;
				}
				BluetoothThread.setPending(reader, false);
				reader.finished = false;
				reader.connected = false;
				reader.netComm.Close();
				SystemClock.sleep(100);
				BluetoothThread.sessionState--;
				DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"+BluetoothThread.sessionState);

				reader.finished = false;
				reader.disconnect();

				BluetoothThread.releaseNetComm(reader, null);
				if(reader.uiHandler != null) {
					reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
				}
				reader.connected = false;
				break;
			}
			case ConsantHelper.READ_CARD_PROGRESS: {
				// A new Message is built because the one being handled is still in use by the
				// Looper and cannot be enqueued again; obj must be an Integer or the cast throws.
				msg1 = new Message();
				msg1.what = msg.what;
				msg1.obj = ((Integer)msg.obj).intValue();
				if(reader.uiHandler != null) {
					reader.uiHandler.sendMessage(msg1);
				}
				break;
			}
			case ConsantHelper.READ_CARD_START: {
				if(reader.uiHandler != null) {
					reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
				}
				break;
			}
			case ConsantHelper.READ_CARD_SUCCESS: {
				IdentityCard SdtItem = (IdentityCard)msg.obj;

				reader.card.cardNo = SdtItem.number;
				reader.card.name = SdtItem.name;
				reader.card.sex = SdtItem.sex;
				reader.card.ethnicity = SdtItem.ehtnic;
				reader.card.address = SdtItem.address;
				reader.card.authority = SdtItem.signedBy;
				reader.card.originalBytes = SdtItem.originalBytes;
				reader.card.originalString = SdtItem.originalString;
				reader.card.checkcode = SdtItem.checkcode;
				reader.card.picwlt = SdtItem.picwlt;
				reader.card.Uuid = SdtItem.Uuid ;
				reader.card.TimeTag = SdtItem.TimeTag ;
				reader.card.SignStr = SdtItem.SignStr;

				BluetoothThread.decodePhoto(reader, SdtItem.picwlt);
				String startDate = SdtItem.startDate;
				String expiryDate = SdtItem.endDate;
				SimpleDateFormat simf = new SimpleDateFormat("yyyy.MM.dd",
						Locale.getDefault());
				SimpleDateFormat simf2 = new SimpleDateFormat("yyyyMMdd",
						Locale.getDefault());

				SimpleDateFormat sormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日",
						Locale.CHINESE);

				// A birthday such as 20000105 becomes 2000 年 01 月 05 日; if it fails to parse, only
				// the stack trace is printed and birth keeps its initial value.
				String tempBirth = "";

				try {
					tempBirth = sormat.format(simf2.parse(SdtItem.birthday));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				reader.card.birth = tempBirth;



				// 截止日期为长期时保留原文
				try{
					// Both dates go from yyyyMMdd to yyyy.MM.dd and are joined with a hyphen, so
					// 20200101 and 20300101 give 2020.01.01-2030.01.01. If a parse fails, any date
					// not yet converted keeps its raw text.
					startDate = simf.format(simf2.parse(SdtItem
							.startDate));
					if((SdtItem.endDate).contains("长期")){
						expiryDate = SdtItem.endDate;
					}else{
						expiryDate = simf.format(simf2.parse(SdtItem
								.endDate));
					}
				}catch (Exception e) {
					DeviceLog.log("test",e.toString());
				}
				reader.card.period = startDate + "-"
						+ expiryDate;

				reader.card.dn = SdtItem.DN;
				reader.card.SAMID = SdtItem.SAMID;
				msg1 = new Message();
				msg1.what = msg.what;
				msg1.obj = msg.obj;
				if(reader.uiHandler != null) {
					reader.uiHandler.sendMessage(msg1);
				}
				reader.connected = false;
				break;
			}
			case ConsantHelper.READ_PHOTO_SUCESS: {
				// Only this event sets finished to true and state to 0, so a read counts as
				// finished once the photo arrives rather than when the text fields do.
				reader.finished = true;
				reader.state = 0;
				reader.card.avatar = (byte[]) msg.obj;
				msg1 = new Message();
				msg1.what = ConsantHelper.READ_PHOTO_SUCESS;
				msg1.obj = msg.obj;
				if(reader.uiHandler != null) {
					reader.uiHandler.sendMessage(msg1);
				}
				System.gc();
				break;
			}

			case ConsantHelper.SERVER_CANNOT_CONNECT: {//服务器无法连接
				// Unlike the card error case, no command is sent and sessionState is not forced
				// below zero, so this failure always spends exactly one retry. Giving up sets
				// state to -1 instead of 2.
				BluetoothThread.setPending(reader, false);
				reader.finished = false;
				BluetoothThread.sessionState--;
				reader.netComm.Close();
				SystemClock.sleep(100);
				DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT"+BluetoothThread.sessionState);
				if(BluetoothThread.sessionState >= 0) {
					reader.netComm.setJNIEnv();
					reader.connected = true;
					reader.connect();
				}else {
					reader.disconnect();
					reader.finished = false;
					reader.state = -1;
					BluetoothThread.releaseNetComm(reader, null);
					if(reader.uiHandler != null) {
						reader.uiHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
					}
					reader.connected = false;
				}
				break;
			}
			default:
				break;
		}
	}

}
