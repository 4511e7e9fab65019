/*
 * Handles the progress, result and failure messages of an OtgCardThread on that thread's looper,
 * and changes the owner's fields and the shared static connectStatus. On a failure the handler
 * closes netComm and calls resetStatusFlag. It then either retries through connectServer while
 * connectStatus is still zero or more, or gives up: it clears finished and notified, tells
 * uiHandler and closes the connection. On a successful read it copies the IdentityCard into
 * owner.card, reformats its dates, decodes the photo and forwards the result to uiHandler.
 * READ_PHOTO_SUCESS is the only case that marks the read finished.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardMessageHandler extends Handler {
	private OtgCardThread owner;

	CardMessageHandler(OtgCardThread otgCardThread, Looper looper) {
		super(looper);
		this.owner = otgCardThread;
	}

	@Override
	public final void handleMessage(Message message) {
		Message sendmsg;
		switch (message.what) {

		// The read is not retried here, and every path of this case ends by sending
		// READ_CARD_FAILED, closing the connection and clearing notified.
		case ConsantHelper.READ_CARD_WARNING: // 读卡失败，不再重试
			SystemClock.sleep(1000L);
			owner.netComm.Close();
			OtgCardThread.resetStatusFlag(owner, 1);
			if (owner.transport != null) {
				DeviceLog.log("SENTER.STAGE_LOG", "C2D_OTGFaild");
				owner.transport.transceive(SenterPacketHelper.startPacket);
			} else {
				// Any later SERVER_CANNOT_CONNECT or 10002 message then finds a negative count and
				// gives up instead of retrying.
				OtgCardThread.connectStatus = -1;
			}
			owner.finished = false;

			if (owner.uiHandler != null) {
				owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
			}
			owner.closeConnection();
			owner.notified = false;
			break;
		case ConsantHelper.SERVER_CANNOT_CONNECT: // 链接服务器错误
			owner.netComm.Close();
			DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT"
					+ OtgCardThread.connectStatus);
			// The count is decremented before the check, so it works as a retry budget: starting
			// at 2, the first two failures retry (1, then 0) and the third (-1) gives up.
			OtgCardThread.connectStatus--;
			OtgCardThread.resetStatusFlag(owner, 1);
			SystemClock.sleep(100L);
			if (OtgCardThread.connectStatus >= 0) {
				DeviceLog.log("SENTER.STAGE_LOG", "1111111111111");
				owner.netComm.setJNIEnv();
				DeviceLog.log("SENTER.STAGE_LOG", "2222222222222222");
				// notified is true while a retry is in flight and false on every give-up path.
				owner.notified = true;
				owner.connectServer();
			} else {
				owner.finished = false;
				// readState tells the outcomes apart: -1 here for a server failure, 2 for a card
				// error and 0 after the photo arrives.
				owner.readState = -1;

				if (owner.uiHandler != null) {
					owner.uiHandler
							.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
				}
				owner.closeConnection();
				owner.notified = false;
			}
			break;
		// This case retries like SERVER_CANNOT_CONNECT and also re-sends the start packet. If
		// there is no transport, the -1 set below overrides the decrement, so this same message
		// goes straight to the give-up branch.
		case 10002: // 读卡异常

			// The sleep runs on the handler's looper thread, so other queued messages wait for it.
			SystemClock.sleep(1000L);
			owner.netComm.Close();
			OtgCardThread.resetStatusFlag(owner, 1);
			DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"
					+ OtgCardThread.connectStatus);
			OtgCardThread.connectStatus--;
			if (owner.transport != null) {
				DeviceLog.log("SENTER.STAGE_LOG", "C2D_OTGFaild");
				owner.transport.transceive(SenterPacketHelper.startPacket);
			} else {
				OtgCardThread.connectStatus = -1;
			}
			SystemClock.sleep(100L);
			if (OtgCardThread.connectStatus >= 0) {
				DeviceLog.log("SENTER.STAGE_LOG", "3333333333333333");
				owner.netComm.setJNIEnv();
				DeviceLog.log("SENTER.STAGE_LOG", "4444444444444444444");
				owner.notified = true;
				owner.connectServer();
			} else {
				owner.finished = false;
				owner.readState = 2;
				if (owner.uiHandler != null) {
					owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
				}
				owner.closeConnection();
				owner.notified = false;
			}

			break;

		case ConsantHelper.READ_CARD_START: // 开始读卡
			if (owner.uiHandler != null) {
				owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
			}
			owner.onReaderStatus(OTGCardReader.READER_STATUS.READ_START);
			break;

		// message.obj must be an Integer, or the cast throws. A new Message is built because the
		// looper recycles the incoming one after dispatch.
		case ConsantHelper.READ_CARD_PROGRESS: // 转发整数结果给界面
			sendmsg = new Message();
			sendmsg.what = message.what;
			sendmsg.obj = ((Integer) message.obj).intValue();
			if (owner.uiHandler != null) {
				owner.uiHandler.sendMessage(sendmsg);
			}
			break;
		case ConsantHelper.READ_CARD_SUCCESS: // 身份证信息读取完成
			IdentityCard identityCard = (IdentityCard) message.obj;
			owner.card.cardNo = identityCard.number;
			owner.card.name = identityCard.name;
			owner.card.sex = identityCard.sex;
			owner.card.ethnicity = identityCard.ehtnic;
			owner.card.address = identityCard.address;
			owner.card.authority = identityCard.signedBy;
			owner.card.originalBytes = identityCard.originalBytes;
			owner.card.originalString = identityCard.originalString;
			owner.card.checkcode = identityCard.checkcode;
			owner.card.picwlt = identityCard.picwlt;
			owner.card.Uuid = identityCard.Uuid;
			owner.card.TimeTag = identityCard.TimeTag;
			owner.card.SignStr = identityCard.SignStr;
			// These hold the raw strings by default, so a failed parse leaves the unformatted
			// value in period. If the start date parses but the end date does not, only the start
			// is reformatted.
			String startTime = identityCard.startDate;
			String endTime = identityCard.endDate;
			// birth stays empty if the birthday does not parse as yyyyMMdd.
			String birth = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd",
					Locale.getDefault());
			SimpleDateFormat formatte = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());
			// For example, "19900102" is reformatted as "1990 年 01 月 02 日".
			SimpleDateFormat f = new SimpleDateFormat("yyyy 年 MM 月 dd 日",
					Locale.CHINESE);
			try {
				birth = f.format(formatte.parse(identityCard.birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			owner.card.birth = birth;
			try {
				startTime = formatter.format(formatte
						.parse(identityCard.startDate));
				// An end date containing 长期 is kept as it is. Otherwise "20150101" becomes
				// "2015.01.01", which gives a period such as "2005.01.01-2015.01.01".
				if (identityCard.endDate.contains("长期"))
					endTime = identityCard.endDate;
				else
					endTime = formatter.format(formatte
							.parse(identityCard.endDate));
			} catch (Exception e) {
				DeviceLog.log("test", e.toString());
			}

			owner.card.period = startTime + "-" + endTime;
			owner.card.dn = identityCard.DN;
			owner.card.SAMID = identityCard.SAMID;

			// The photo is decoded after every card field, including SAMID, has been filled in.
			OtgCardThread.decodePhoto(owner, identityCard.picwlt);

			// The same IdentityCard object goes to the UI, not owner.card.
			sendmsg = new Message();
			sendmsg.what = message.what;
			sendmsg.obj = message.obj;
			if (owner.uiHandler != null) {
				owner.uiHandler.sendMessage(sendmsg);
			}
			owner.notified = false;

			System.gc();

			break;
		case ConsantHelper.READ_PHOTO_SUCESS: // 头像数据读取完成
			// This is the only place that sets finished to true and readState to 0.
			owner.finished = true;
			owner.readState = 0;
			owner.card.avatar = (byte[]) message.obj;
			Message sendToUi = new Message();
			sendToUi.what = ConsantHelper.READ_PHOTO_SUCESS;
			sendToUi.obj = message.obj;
			if (owner.uiHandler != null) {
				owner.uiHandler.sendMessage(sendToUi);
			}
			break;

		default:
			break;
		}
	}
}
