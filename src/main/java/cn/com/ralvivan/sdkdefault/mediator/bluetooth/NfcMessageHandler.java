/*
 * Processes the messages posted to NfcDeviceThread.sHandler on that thread's looper, updating the
 * owner's shared fields and relaying events to the owner's callback handler. A parsed card is
 * copied into cardInfo, its dates are reformatted and its photo is decoded through temporary
 * files. The decoded photo comes back here as READ_PHOTO_SUCESS, which sets avatarReady and so
 * ends the owner's wait in buildResultJson. Server and card errors close the network client and
 * reconnect while the shared static retry count stays non-negative; otherwise they set a final
 * stateRet.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;
import cn.com.shptbm.idcr.DecodeWlt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

final class NfcMessageHandler extends Handler {
    private NfcDeviceThread owner;

    NfcMessageHandler(NfcDeviceThread mOwner, Looper mLooper) {
        super(mLooper);
        this.owner = mOwner;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case ConsantHelper.READ_CARD_SUCCESS:
                // The IdentityCard built by handleCardData.
                IdentityCard idc = (IdentityCard) msg.obj;
                this.owner.cardInfo.cardNo = idc.number;
                this.owner.cardInfo.name = idc.name;
                this.owner.cardInfo.sex = idc.sex;
                this.owner.cardInfo.ethnicity = idc.ehtnic;
                this.owner.cardInfo.address = idc.address;
                this.owner.cardInfo.authority = idc.signedBy;
                this.owner.cardInfo.originalBytes = idc.originalBytes;
                this.owner.cardInfo.originalString = idc.originalString;
                this.owner.cardInfo.checkcode = idc.checkcode;
                this.owner.cardInfo.picwlt = idc.picwlt;
                this.owner.cardInfo.Uuid = idc.Uuid;
                this.owner.cardInfo.TimeTag = idc.TimeTag;
                this.owner.cardInfo.SignStr = idc.SignStr;
                String sStartDate = idc.startDate;
                String sEndDate = idc.endDate;
                // Card dates are read as yyyyMMdd. Example: birthday 19900101 becomes "1990 年 01 月
                // 01 日", and start and end dates become "yyyy.MM.dd". A birthday that fails to
                // parse leaves birth empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                String tmp = "";
                try {
                    tmp = dateFormat.format(format.parse(idc.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                this.owner.cardInfo.birth = tmp;
                byte[] wltArray = idc.picwlt;
                // Shorter photo data is not decoded, and no READ_PHOTO_SUCESS is posted from this
                // message.
                if (wltArray != null && wltArray.length >= 1024) {
                    FileOutputStream outputStream = null;
                    // Fixed names in the app's private files directory, so each read overwrites
                    // the previous temporary files.
                    File wltFile = this.owner.context.getFileStreamPath("image.wlt");
                    File bmpFile = this.owner.context.getFileStreamPath("image.bmp");
                    String wltPath = wltFile.getAbsolutePath();
                    String bmpPath = bmpFile.getAbsolutePath();
                    DecodeWlt mDecodeWlt = new DecodeWlt();
                    try {
                        outputStream = new FileOutputStream(wltPath);
                        outputStream.write(wltArray);
                        // Closed before decoding so the decoder reads the complete file. The
                        // finally block's second close is harmless.
                        outputStream.close();
                        int result = mDecodeWlt.Wlt2Bmp(wltPath, bmpPath);
                        System.out.println("result=" + result);
                        try {
                            // Blocks this looper for 1 s, so every other queued message waits.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i("result", "" + result);
                        if (result > 0) {
                            // Posted to this same handler, so it runs after the rest of this case
                            // finishes, including the callback send below.
                            Message decodedMsg = new Message();
                            decodedMsg.what = ConsantHelper.READ_PHOTO_SUCESS;
                            decodedMsg.obj = SenterPacketHelper.bitmapToPngBytes(BitmapFactory.decodeFile(bmpPath));
                            NfcDeviceThread.sHandler.sendMessage(decodedMsg);
                        }
                        // Deletion happens only on this path; after an exception the files stay
                        // until the next read overwrites them.
                        File file = new File(wltPath);
                        if (file.isFile() && file.exists()) {
                            if (file.delete()) {
                                DeviceLog.log("SENTER.DEVICE_LOG", "删除成功");
                            } else {
                                DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                            }
                        }
                        File file2 = new File(bmpPath);
                        if (file2.isFile() && file2.exists()) {
                            if (file2.delete()) {
                                DeviceLog.log("SENTER.DEVICE_LOG", "删除成功photo");
                            } else {
                                DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                            }
                        }
                    } catch (Exception e) {
                        // Decoding failed: report an empty photo
                        this.owner.stateRet = 5;
                        // stateRet 5 is overwritten with 0 when this READ_PHOTO_SUCESS is handled,
                        // so buildResultJson still returns JSON, with 1024 zero bytes as the
                        // avatar.
                        byte[] data2 = new byte[1024];
                        Arrays.fill(data2, (byte) 0);
                        Message emptyPhotoMsg = new Message();
                        emptyPhotoMsg.what = ConsantHelper.READ_PHOTO_SUCESS;
                        emptyPhotoMsg.obj = data2;
                        if (NfcDeviceThread.sHandler != null) {
                            NfcDeviceThread.sHandler.sendMessage(emptyPhotoMsg);
                        }
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                // If the start date fails to parse, both dates stay as read. An end date
                // containing 长期 is kept verbatim.
                try {
                    sStartDate = sdf.format(format.parse(idc.startDate));
                    sEndDate = idc.endDate.contains("长期") ? idc.endDate : sdf.format(format.parse(idc.endDate));
                } catch (Exception e) {
                    DeviceLog.log("test", e.toString());
                }
                this.owner.cardInfo.period = sStartDate + "-" + sEndDate;
                this.owner.cardInfo.dn = idc.DN;
                this.owner.cardInfo.SAMID = idc.SAMID;
                // A copy is sent because the message being dispatched cannot be sent again while
                // in use.
                Message cardMsg = new Message();
                cardMsg.what = msg.what;
                cardMsg.obj = msg.obj;
                try {
                    if (this.owner.callback != null) {
                        this.owner.callback.sendMessage(cardMsg);
                    }
                } catch (Exception e) {
                }
                this.owner.reconnecting = false;
                System.gc();
                return;
            case ConsantHelper.READ_PHOTO_SUCESS:
                // Sets the photo, avatarReady and stateRet 0 together, which releases the poll in
                // buildResultJson.
                this.owner.cardInfo.avatar = (byte[]) msg.obj;
                this.owner.avatarReady = true;
                this.owner.stateRet = 0;
                Message photoMsg = new Message();
                photoMsg.what = msg.what;
                photoMsg.obj = msg.obj;
                if (this.owner.callback != null) this.owner.callback.sendMessage(photoMsg);
                return;
            case ConsantHelper.READ_CARD_START:
                try {
                    if (this.owner.callback != null) {
                        this.owner.callback.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                    }
                } catch (Exception e) {
                }
                this.owner.onReaderStatus(NFCardReader.READER_STATUS.READ_START);
                return;
            case ConsantHelper.READ_CARD_PROGRESS:
                Message progressMsg = new Message();
                progressMsg.what = msg.what;
                // msg.obj must be an Integer, or the cast throws.
                progressMsg.obj = ((Integer) msg.obj).intValue();
                if (this.owner.callback != null) this.owner.callback.sendMessage(progressMsg);
                return;
            case ConsantHelper.SERVER_CANNOT_CONNECT:
                // Decrement before checking: with retryCount at 0 this makes -1 and reports
                // failure. reconnect runs synchronously on this thread, and a further failure
                // queues another message handled after this one returns.
                NfcDeviceThread.retryCount--;
                DeviceLog.log("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
                this.owner.nfcNetComm.Close();
                SystemClock.sleep(100L);
                if (NfcDeviceThread.retryCount >= 0) {
                    this.owner.nfcNetComm.setJNIEnv();
                    this.owner.reconnecting = true;
                    this.owner.reconnect();
                } else {
                    try {
                        if (this.owner.callback != null) {
                            this.owner.callback.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        }
                    } catch (Exception e) {
                    }
                    this.owner.session.reset();
                    this.owner.reconnecting = false;
                    this.owner.avatarReady = false;
                    // buildResultJson sees -1 on its next pass and returns "-1".
                    this.owner.stateRet = -1;
                }
                return;
            // Case order does not matter in a switch; 10002 below is still matched.
            default:
                return;
            // Same retry path as SERVER_CANNOT_CONNECT. When retries run out it sets stateRet 2
            // and sends nothing to the callback.
            case 10002:
                DeviceLog.log("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
                NfcDeviceThread.retryCount--;
                this.owner.nfcNetComm.Close();
                SystemClock.sleep(100L);
                if (NfcDeviceThread.retryCount >= 0) {
                    this.owner.nfcNetComm.setJNIEnv();
                    this.owner.reconnecting = true;
                    this.owner.reconnect();
                    return;
                }
                this.owner.session.reset();
                this.owner.reconnecting = false;
                this.owner.avatarReady = false;
                this.owner.stateRet = 2;
                return;
        }
    }
}
