/*
 * Drives a USB OTG identity-card reader from a background HandlerThread. openUsbDevice finds one
 * of two known USB devices, wraps it in an OtgCard transport and registers that transport with the
 * native otgnetcomm bridge. connectServer then tunes SenterPacketHelper from the reader's serial
 * and opens the server link. readCard prepares the session and blocks in waitForResult, which
 * polls the volatile finished and readState fields and turns the card field into JSON.
 * parseCardData splits a returned frame into text, photo and trailer fields and posts them to the
 * shared static handler. Most exchange paths end in closeConnection, which nulls the transport, so
 * openUsbDevice must succeed again before the next exchange.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import android_serialport_api.b;
import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.otgnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on its own looper, but the public methods run on whatever thread calls them; only the work
 * posted to the handler runs on this thread.
 */
public final class OtgCardThread extends HandlerThread {
    /**
     * Static, so each new instance replaces it and all instances post to the newest one, including
     * the static decodePhoto.
     */
    static Handler handler;
    /**
     * Reset to 2 by readCard and prepareSession, and set to -1 by onStateChange when the status is
     * 2.
     */
    static int connectStatus = 2;
    private String serverHost;
    private int serverPort;
    /**
     * Holds the JSON built by the last successful waitForResult.
     */
    private String resultJson;
    /**
     * Stays null until openUsbDevice has USB permission, and is nulled again by closeConnection;
     * any method that uses it after a close throws unless openUsbDevice runs again.
     */
    OtgCard transport = null;
    private String samId = "";
    /**
     * While false, a successful connectServer posts READ_CARD_START; readCard and prepareSession
     * reset it to false.
     */
    boolean notified = false;
    /**
     * Source of every field that waitForResult writes into the JSON.
     */
    IdentityCardZ card = new IdentityCardZ();
    Handler uiHandler;
    Context context;
    /**
     * waitForResult keeps polling until this is true; readCard clears it before connecting.
     */
    boolean finished = false;
    /**
     * readCard sets -2 before connecting. waitForResult returns early on 1, 2 or -1, and after
     * finished it treats 0 as success. decodePhoto sets 5 when decoding throws, and onStateChange
     * sets 1.
     */
    volatile int readState = 0;
    volatile int statusFlag = 0;
    /**
     * SIM serial passed to Connect; readCard and prepareSession refill it.
     */
    private String simSerial = "";
    private String deviceId = "";
    /**
     * Token passed to Connect, set through setAuthKey.
     */
    private String serverToken = "";
    /**
     * Filled from the reader's serial by connectServer and upper-cased there; getModelSuffix reads
     * it.
     */
    private String deviceModel = "";
    otgnetcomm netComm;

    /**
     * Both handlers are needed: uiHandler receives the final success or failure from
     * waitForResult, while the static handler gets the intermediate messages.
     */
    public OtgCardThread(Handler uiHandler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.uiHandler = uiHandler;
        this.context = context;
        // The looper starts before netComm exists. The static handler is made on it here, and it
        // is shared by all instances.
        start();
        // HandlerThread.getLooper waits until the just-started thread has prepared its looper, so
        // the handler is never built on a null looper.
        handler = new CardMessageHandler(this, getLooper());
        this.netComm = new otgnetcomm();
        DeviceLog.log("SENTER.STAGE_LOG", "register 2");
        // The native bridge is created and given its environment before any openUsbDevice call can
        // register a transport with it.
        this.netComm.setJNIEnv();
    }

    // Decodes the WLT photo into a bitmap and posts it; on failure an empty photo is posted instead.
    static void decodePhoto(OtgCardThread thread, byte[] wltData) {
        // A null photo, or one shorter than 1024 bytes, posts nothing at all, not even the empty
        // photo used on failure.
        if (wltData != null && wltData.length >= 1024) {
            // getFileStreamPath resolves both names inside the app's private files directory, the
            // same directory getFilesDirPath returns.
            File wltFile = thread.context.getFileStreamPath("image.wlt");
            File bmpFile = thread.context.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                // The stream is closed before Wlt2Bmp runs, so the decoder reads a complete file.
                stream.close();
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    // Blocks the calling thread for one second before the bitmap file is read.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", "" + result);
                // A result of 0 or less posts nothing and leaves readState unchanged; only the
                // temporary files are removed.
                if (result > 0) {
                    Message message = new Message();
                    message.what = ConsantHelper.READ_PHOTO_SUCESS;
                    message.obj = SenterPacketHelper.bitmapToPngBytes(BitmapFactory.decodeFile(bmpPath));
                    handler.sendMessage(message);
                }
                // Cleanup runs on both decode outcomes, but not when an exception is thrown
                // earlier, in which case both files stay behind.
                File file = new File(wltPath);
                if (file.isFile() && file.exists()) {
                    if (file.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File photoFile = new File(bmpPath);
                if (photoFile.isFile() && photoFile.exists()) {
                    if (photoFile.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception ex) {
                thread.readState = 5;
                byte[] emptyPhoto = new byte[1024];
                Arrays.fill(emptyPhoto, (byte) 0);
                Message message = new Message();
                message.what = ConsantHelper.READ_PHOTO_SUCESS;
                message.obj = emptyPhoto;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } finally {
                // On the normal path the stream is already closed and a second close does nothing;
                // this close only matters when the write threw.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Sets statusFlag to 1, the same value readCard and prepareSession set; the status argument
     * does not reach the field.
     */
    static void resetStatusFlag(OtgCardThread thread, int status) {
        thread.statusFlag = 1;
    }

    /**
     * Exceptions from close are logged and swallowed, and transport is nulled anyway, so a call
     * after the first has no further effect.
     */
    final void closeConnection() {
        try {
            if (this.transport != null) {
                this.transport.close();
            }
        } catch (Exception ex) {
            DeviceLog.log("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        this.transport = null;
    }

    /**
     * Precondition: openUsbDevice has set transport, because the first line reads its serial. It
     * is synchronized on this together with openUsbDevice.
     */
    final synchronized void connectServer() {
        this.deviceModel = this.transport.getSerial();
        // The bytes are taken before the upper-casing below, so modelPacket carries the serial in
        // its original case.
        byte[] modelBytes = this.deviceModel.getBytes();
        byte[] lengthBytes = b.a(modelBytes.length);
        DeviceLog.log("SENTER.STAGE_LOG", this.deviceModel);
        this.deviceModel = this.deviceModel.toUpperCase();
        // Matching runs on the upper-cased model. Each tier sets the chunk size and the flag
        // that is also handed to Connect below. "710BM" matches none of these patterns, so it
        // reaches the second tier.
        if ((this.deviceModel.contains("710__")) || (this.deviceModel.contains("710_B")) || (this.deviceModel.contains("710B_")) || (this.deviceModel.contains("710A_")) || (this.deviceModel.contains("710_A")) || (this.deviceModel.contains("710 B")) || (this.deviceModel.contains("710B ")))
        {
            // chunkSize and enabled are static fields of SenterPacketHelper, so the tier chosen
            // here stays in force for later users until connectServer runs again.
            SenterPacketHelper.chunkSize = 80;
            SenterPacketHelper.enabled = false;
        } else if (this.deviceModel.contains("710BM"))
        {
            SenterPacketHelper.chunkSize = 250;
            SenterPacketHelper.enabled = false;
        } else
        {
            SenterPacketHelper.chunkSize = 250;
            SenterPacketHelper.enabled = true;
        }
        byte[] modelPacket = b.a(lengthBytes, modelBytes);
        try {
            // A false return and a thrown exception both end in SERVER_CANNOT_CONNECT, so the
            // handler cannot tell the two apart.
            if (!this.netComm.Connect(this.serverHost, this.serverPort, this.deviceId, this.simSerial, this.serverToken, modelPacket, SenterPacketHelper.enabled)) {
                handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            } else {
                DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接成功！" + this.serverHost + ":" + this.serverPort);
                if (!this.notified) {
                    handler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                }
            }
        } catch (Exception ex) {
            DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + this.serverHost + ":" + this.serverPort);
            handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
        }
    }

    /**
     * Always returns 0. A missing response only closes the transport, and the parsed reply is
     * discarded.
     */
    private int sendAckCommand() {
        byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.idleCommand);
        byte[] response = this.transport.transceive(request);
        if (response == null) {
            closeConnection();
        } else {
            SenterPacketHelper.parseWriteResponse(response);
        }
        return 0;
    }

    /**
     * Returns 0 when both status checks pass, 1 when the first check fails, and -1 on a lost
     * response, a rejected CCID, a failed second check or any exception. Every path closes the
     * transport. ccidOut must hold the whole CCID; if it is too short, arraycopy throws and the
     * method returns -1.
     */
    public final int authenticateCard(byte[] ccidOut) {
        try {
            byte[] tempBuffer = null;
            // Only the reply to the last init command is kept and passed to parseCcid.
            for (int j = 0; j < SenterPacketHelper.initCommands.length; j++) {
                byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.initCommands[j]);
                byte[] response = this.transport.transceive(request);
                if (response == null) {
                    closeConnection();
                    return -1;
                }
                tempBuffer = SenterPacketHelper.parseWriteResponse(response);
            }
            String ccid = SenterPacketHelper.parseCcid(tempBuffer);
            // The CCID is rejected when it is empty or contains eight zeros in a row.
            if ((ccid.indexOf("00000000") < 0) && (ccid.length() != 0)) {
                byte[] ccidBytes = ccid.getBytes();
                System.arraycopy(ccidBytes, 0, ccidOut, 0, ccidBytes.length);
                tempBuffer = null;
                int k = 0;
                while (k < SenterPacketHelper.apduCommands.length) {
                    byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.apduCommands[k]);
                    byte[] response = this.transport.transceive(request);
                    if (response == null) {
                        closeConnection();
                        return -1;
                    }
                    tempBuffer = SenterPacketHelper.parseWriteResponse(response);
                    k += 1;
                }
                String hexResult = "";
                // Hex encoding starts at index 2, skipping the first two bytes of the reply. %02x
                // renders each byte unsigned, for example -1 as "ff", so each byte adds exactly
                // two characters.
                int pos = 2;
                while (pos < tempBuffer.length) {
                    String hexByte = String.format("%02x", tempBuffer[pos]);
                    hexResult += hexByte;
                    pos += 1;
                }
                // 22 hex characters means exactly 11 bytes after the skipped two, so the reply
                // must be 13 bytes long: nine 0xFF bytes followed by the 90 00 status.
                if (hexResult.length() != 22) {
                    sendAckCommand();
                    closeConnection();
                    return 1;
                }
                String padding = hexResult.substring(0, 18);
                String statusWord = hexResult.substring(18, 22);
                // equalsIgnoreCase is needed because %02x yields lowercase hex.
                if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(padding)) {
                    sendAckCommand();
                    closeConnection();
                    return 1;
                }
                if (!"9000".equalsIgnoreCase(statusWord)) {
                    sendAckCommand();
                    closeConnection();
                    return 1;
                }
                tempBuffer = null;
                for (k = 0; k < SenterPacketHelper.statusCommands.length; k++) {
                    byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.statusCommands[k]);
                    byte[] response = this.transport.transceive(request);
                    if (response == null) {
                        closeConnection();
                        return -1;
                    }
                    tempBuffer = SenterPacketHelper.parseWriteResponse(response);
                }
                // The ack goes out before the second check, so, unlike the first check, the
                // failure paths below only close the transport.
                sendAckCommand();
                hexResult = "";
                for (k = 2; k < tempBuffer.length; k += 1) {
                    String hexByte = String.format("%02x", tempBuffer[k]);
                    hexResult += hexByte;
                }
                if (hexResult.length() != 22) {
                    closeConnection();
                    return -1;
                }
                padding = hexResult.substring(0, 18);
                statusWord = hexResult.substring(18, 22);
                if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(padding)) {
                    closeConnection();
                    return -1;
                }
                if (!"9000".equalsIgnoreCase(statusWord)) {
                    closeConnection();
                    return -1;
                }
                closeConnection();
                return 0;
            }
            closeConnection();
            return -1;
        } catch (Exception ex) {
            closeConnection();
        }
        return -1;
    }

    /**
     * setHost, setPort and setAuthKey supply what connectServer passes to Connect, so they must be
     * called before readCard or prepareSession.
     */
    public final void setPort(int port) {
        this.serverPort = port;
    }

    public final void onReaderStatus(OTGCardReader.READER_STATUS status) {
    }

    public final void setHost(String host) {
        this.serverHost = host;
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
    }

    /**
     * Closes the native link first, then works only on the frame it is given. Every bounds failure
     * closes the transport and returns without posting anything.
     */
    public final void parseCardData(byte[] SEN_F1_packet, byte[] dnBytes) {
        this.netComm.Close();
        byte[] tmpBuffer = SenterPacketHelper.extractPayload(SEN_F1_packet);
        byte[] cardData = SenterPacketHelper.parseDataBlocks(tmpBuffer);
        // Fourteen bytes is the minimum, because the two big-endian lengths sit at indexes 10 to
        // 13 and the text starts at 14.
        if (cardData == null || cardData.length < 14) {
            closeConnection();
            return;
        }
        // Unsigned, high byte first. Example: 0x01,0x00 gives 256.
        int textLength = ((cardData[10] & 0xFF) << 8) + (cardData[11] & 0xFF);
        int photoLength = ((cardData[12] & 0xFF) << 8) + (cardData[13] & 0xFF);
        // Checks that the text and photo fit. Example: with 300 bytes of data, a text length of
        // 256 and a photo length of 1024, the second check fails.
        if (!inBounds(cardData, 14, textLength) || !inBounds(cardData, 14 + textLength, photoLength)) {
            closeConnection();
            return;
        }
        byte[] textData = new byte[textLength];
        System.arraycopy(cardData, 14, textData, 0, textLength);
        // parseIdentityCard receives the whole frame, not just textData; the fields set below
        // override or add to its result.
        IdentityCard card = SenterPacketHelper.parseIdentityCard(cardData);
        card.DN = b.c(dnBytes);
        card.SAMID = samId;
        card.originalBytes = textData;
        card.originalString = Base64.encodeToString(textData, Base64.NO_WRAP);
        byte[] photo = new byte[photoLength];
        System.arraycopy(cardData, 14 + textLength, photo, 0, photoLength);
        byte[] dataCRC2 = new byte[2];
        dataCRC2[1] = 32;
        byte[] chkEncoded = b.a(dataCRC2, b.b(photoLength));
        chkEncoded = b.a(chkEncoded, photo);
        // Offset is the end of the photo. The trailer is read from offset + 1, so the byte at
        // offset itself is skipped.
        int offset = 14 + textLength + photoLength;
        if (cardData.length > offset + 1) {
            // Five 0xAA bytes introduce a 32-byte checkcode.
            if (inBounds(cardData, offset + 1, 5) && cardData[(offset + 1)] == -86 && cardData[(offset + 2)] == -86 && cardData[(offset + 3)] == -86 && cardData[(offset + 4)] == -86 && cardData[(offset + 5)] == -86) {
                if (!inBounds(cardData, offset + 6, 32)) {
                    closeConnection();
                    return;
                }
                byte[] checkCode = new byte[32];
                System.arraycopy(cardData, offset + 6, checkCode, 0, 32);
                DeviceLog.log("SENTER.DEVICE_LOG", "checksum:" + b.b(checkCode));
                card.checkcode = new String(checkCode);
                DeviceLog.log("SENTER.DEVICE_LOG", new String(checkCode));
            } else if (inBounds(cardData, offset + 1, 5) && cardData[(offset + 1)] == -69 && cardData[(offset + 2)] == -69 && cardData[(offset + 3)] == -69 && cardData[(offset + 4)] == -69 && cardData[(offset + 5)] == -69) {
                if (!inBounds(cardData, offset + 6, 2)) {
                    closeConnection();
                    return;
                }
                byte[] uuidLenData = new byte[]{cardData[(offset + 6)], cardData[(offset + 7)]};
                int uuidLen = b.a(uuidLenData);
                if (!inBounds(cardData, offset + 8, uuidLen)) {
                    closeConnection();
                    return;
                }
                byte[] uuid = new byte[uuidLen];
                System.arraycopy(cardData, offset + 8, uuid, 0, uuidLen);
                DeviceLog.log("SENTER.DEVICE_LOG", "buuid:" + b.b(uuid));
                DeviceLog.log("SENTER.DEVICE_LOG", new String(uuid));
                card.Uuid = new String(uuid);
                int offset2 = offset + 8 + uuidLen;
                if (!inBounds(cardData, offset2, 2)) {
                    closeConnection();
                    return;
                }
                uuidLenData = new byte[]{cardData[offset2], cardData[(offset2 + 1)]};
                uuidLen = b.a(uuidLenData);
                if (!inBounds(cardData, offset2 + 2, uuidLen)) {
                    closeConnection();
                    return;
                }
                uuid = new byte[uuidLen];
                System.arraycopy(cardData, offset2 + 2, uuid, 0, uuidLen);
                DeviceLog.log("SENTER.DEVICE_LOG", "btimetag:" + b.b(uuid));
                DeviceLog.log("SENTER.DEVICE_LOG", new String(uuid));
                card.TimeTag = new String(uuid);
                offset2 = offset2 + 2 + uuidLen;
                if (!inBounds(cardData, offset2, 2)) {
                    closeConnection();
                    return;
                }
                uuidLenData = new byte[]{cardData[offset2], cardData[(offset2 + 1)]};
                uuidLen = b.a(uuidLenData);
                if (!inBounds(cardData, offset2 + 2, uuidLen)) {
                    closeConnection();
                    return;
                }
                uuid = new byte[uuidLen];
                System.arraycopy(cardData, offset2 + 2, uuid, 0, uuidLen);
                DeviceLog.log("SENTER.DEVICE_LOG", "bsignstr:" + b.b(uuid));
                DeviceLog.log("SENTER.DEVICE_LOG", new String(uuid));
                card.SignStr = new String(uuid);
            }
        } else {
            card.checkcode = "";
            card.Uuid = "";
            card.TimeTag = "";
            card.SignStr = "";
        }
        card.picwlt = photo;
        Message msg = new Message();
        msg.what = ConsantHelper.READ_CARD_SUCCESS;
        msg.obj = card;
        // The result goes to the internal static handler, not to uiHandler.
        handler.sendMessage(msg);
        // After posting, an end frame built from the payload is sent; its reply is ignored and the
        // transport is closed.
        dataCRC2 = SenterPacketHelper.buildEndFrame(tmpBuffer, 3);
        this.transport.transceive(dataCRC2);
        closeConnection();
    }

    /**
     * Written as length <= data.length - offset rather than offset + length <= data.length, so
     * large lengths cannot overflow int. For example, offset 10 with length Integer.MAX_VALUE is
     * rejected.
     */
    private static boolean inBounds(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
    }

    /**
     * Returns true only once a matching device has permission and the transport is live.
     */
    public final synchronized boolean openUsbDevice() {
        boolean ret = false;
        UsbManager manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (deviceList != null) {
                UsbDevice device = null;
                Iterator<UsbDevice> iterator = deviceList.values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice candidate = iterator.next();
                    // Takes the first device matching either vendor and product pair. HashMap
                    // order is unspecified, so with both attached either one may win.
                    if ((candidate.getVendorId() == 2414 && candidate.getProductId() == 1539) || (candidate.getVendorId() == 4292 && candidate.getProductId() == 35355)) {
                        device = candidate;
                        break;
                    }
                }
                if (device == null) {
                    ret = false;
                    return ret;
                }
                if (!manager.hasPermission(device)) {
                    // Without permission it asks for it through a broadcast scoped to this package
                    // and returns false. The caller must call again once access is granted.
                    manager.requestPermission(device, PendingIntent.getBroadcast(this.context, 0, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED").setPackage(this.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                    ret = false;
                } else if (manager.hasPermission(device)) {
                    this.transport = new OtgCard(manager, device);
                    DeviceLog.log("SENTER.STAGE_LOG", "register 1");
                    // The native bridge gets the transport, this thread and the shared handler;
                    // the start packet's reply is not checked.
                    this.netComm.setotgnetcomm(this.transport, this, handler);
                    this.transport.transceive(SenterPacketHelper.startPacket);
                    DeviceLog.log("SENTER.STAGE_LOG", "register 3");
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Every return path closes the transport, and true is returned only when the final IMSI
     * command answers exactly 9000.
     */
    public final boolean writeSimCard(String imsi, String phoneNumber) {
        int i = 1;
        boolean ret = true;
        // Each digit pair is swapped. Example: phone "13800000000" gives "80198613800000000F" and
        // then "0891683108000000F0". An odd-length string loses its last character because only
        // length / 2 pairs are swapped.
        String digits = ("801986" + phoneNumber.replace("+86", "") + "F");
        int j = digits.length() / 2;
        String swapped = "";
        int k = 0;
        while (k < j) {
            swapped += digits.substring(1, 2);
            swapped += digits.substring(0, 1);
            digits = digits.substring(2);
            k++;
        }
        // The script starts with "!", so element 0 of the split is empty and the loop below starts
        // at 1. Each remaining entry reads "command,S,,expected".
        String[] scriptLines = ("!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + swapped + "FFFFFFFFFFFF,S,,9000").split("!");
        k = i;
        while (k < scriptLines.length) {
            int indexOf = scriptLines[k].indexOf(",,");
            if (-1 == indexOf) {
                Log.d("", "写卡脚本格式解析返回字符错误！");
                closeConnection();
                ret = false;
                return ret;
            }
            // The expected reply is whatever follows ",,"; the command is the hex before the first
            // comma.
            String expected = scriptLines[k].substring(indexOf + 2).trim();
            String commandPart = scriptLines[k].substring(0, indexOf);
            int commaIndex = commandPart.indexOf(",");
            if (-1 == commaIndex) {
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                closeConnection();
                ret = false;
                return ret;
            }
            String commandHex = commandPart.substring(0, commaIndex);
            byte[] command = new byte[commandHex.length() / 2];
            int pos = 0;
            for (int idx = 0; idx < commandHex.length(); idx += 2) {
                command[pos] = (byte) Integer.parseInt(commandHex.substring(idx, idx + 2), 16);
                pos++;
            }
            DeviceLog.log("SENTER.DEVICE_LOG", "bsendzhiling:" + b.b(command));
            byte[] request = SenterPacketHelper.buildRequest(command);
            byte[] response = this.transport.transceive(request);
            if (response == null) {
                closeConnection();
                return false;
            }
            byte[] reply = SenterPacketHelper.parseWriteResponse(response);
            DeviceLog.log("SENTER.DEVICE_LOG", "get:" + b.b(reply));
            String replyHex = "";
            pos = 2;
            while (pos < reply.length) {
                String hexByte = String.format("%02x", reply[pos]);
                replyHex += hexByte;
                pos++;
            }
            SystemClock.sleep(20L);
            DeviceLog.log("SENTER.DEVICE_LOG", "str8:" + replyHex);
            // "9FXX" means only the first reply byte has to be 9F; any other expected value must
            // match the whole reply hex exactly.
            if ("9FXX".equals(expected)) {
                if ("9F".equals(replyHex.substring(0, 2).toUpperCase())) {
                    k++;
                } else {
                    closeConnection();
                    return false;
                }
            } else {
                // The hex built above has no spaces, so joined equals replyHex. The comparison is
                // case-sensitive, which works for an all-digit expected value such as 9000.
                String[] parts = replyHex.split(" ");
                String joined = "";
                for (int idx = 0; idx < parts.length; idx++) {
                    joined = (joined + parts[idx]).trim();
                }
                if (!joined.equals(expected)) {
                    closeConnection();
                    return false;
                }
                k++;
            }
        }
        // "809" plus the IMSI must have even length, otherwise substring throws. A 15-digit IMSI
        // gives 18 characters, swapped pairwise like the phone number.
        digits = "809" + imsi;
        swapped = "";
        for (k = 0; k < digits.length(); k += 2) {
            String pair = digits.substring(k, k + 2);
            String first = pair.substring(0, 1);
            pair = pair.substring(1, 2);
            swapped += pair;
            swapped += first;
        }
        // The swapped IMSI appears twice after the prefix. For a 15-digit IMSI that is 10 + 36 =
        // 46 hex characters, which is 23 command bytes.
        swapped = "A0F4000012" + swapped + swapped;
        DeviceLog.log("SENTER.DEVICE_LOG", "IMSI String:" + swapped);
        byte[] imsiBytes = new byte[swapped.length() / 2];
        j = 0;
        k = 0;
        while (k < swapped.length()) {
            imsiBytes[j] = (byte) Integer.parseInt(swapped.substring(k, k + 2), 16);
            j++;
            k += 2;
        }
        DeviceLog.log("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + b.b(imsiBytes));
        byte[] imsiRequest = SenterPacketHelper.buildRequest(imsiBytes);
        imsiBytes = this.transport.transceive(imsiRequest);
        if (imsiBytes == null) {
            closeConnection();
            return false;
        }
        byte[] imsiReply = SenterPacketHelper.parseWriteResponse(imsiBytes);
        DeviceLog.log("SENTER.DEVICE_LOG", "get:" + b.b(imsiReply));
        String imsiReplyHex = "";
        for (k = 2; k < imsiReply.length; k++) {
            String hexByte = String.format("%02x", imsiReply[k]);
            imsiReplyHex += hexByte;
        }
        SystemClock.sleep(20L);
        DeviceLog.log("SENTER.DEVICE_LOG", "str8:" + imsiReplyHex);
        // Returns ret, which is still true at this point, because every earlier failure has
        // already returned false.
        if (imsiReplyHex.equals("9000")) {
            closeConnection();
            return ret;
        }
        closeConnection();
        return false;
    }

    /**
     * Blocks the caller until waitForResult returns, which takes up to about 50 seconds. The state
     * is reset first so that values from a previous read cannot end the wait early.
     */
    public final String readCard() {
        this.finished = false;
        this.readState = -2;
        this.statusFlag = 1;
        connectStatus = 2;
        this.notified = false;

        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String iccId = manager.getSimSerialNumber();
        // A null or empty SIM serial is replaced by a fixed fallback value.
        if (iccId == null || iccId.length() <= 0) {
            iccId = "8986009615159A606708";
        }
        simSerial = iccId;
        deviceId = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        connectServer();
        return waitForResult();
    }

    /**
     * Status 2 makes a running waitForResult return "1" on its next poll; any other status only
     * posts 10002.
     */
    public final void onStateChange(int status) {
        if (status == 2) {
            this.readState = 1;
            connectStatus = -1;
            handler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
        } else {
            handler.sendEmptyMessage(10002);
        }
    }


    public final void setAuthKey(String token) {
        this.serverToken = token;
    }

    /**
     * hexStr must have even length. The reply is returned as lowercase hex from byte 2 onward, or
     * null when no reply comes, and the transport stays open on success.
     */
    public final String sendHexCommand(String hexStr) {
        byte[] command = new byte[hexStr.length() / 2];
        int j = 0;
        for (int i = 0; i < hexStr.length(); i += 2) {
            command[j] = (byte) Integer.parseInt(hexStr.substring(i, i + 2), 16);
            j++;
        }

        byte[] tmpBuffer = SenterPacketHelper.buildRequest(command);
        tmpBuffer = this.transport.transceive(tmpBuffer);

        if (tmpBuffer == null) {
            closeConnection();
            return null;
        }

        tmpBuffer = SenterPacketHelper.parseWriteResponse(tmpBuffer);
        DeviceLog.log("SENTER.DEVICE_LOG", "get:" + b.b(tmpBuffer));

        String result = "";
        for (int i = 2; i < tmpBuffer.length; i++) {
            String str = String.format("%02x", tmpBuffer[i]);
            result += str;
        }
        return result;
    }

    /**
     * Same set-up and connect as readCard, but finished and readState are left as they are and
     * nothing waits for a result.
     */
    public final void prepareSession() {
        this.statusFlag = 1;
        connectStatus = 2;
        this.notified = false;

        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String iccId = manager.getSimSerialNumber();
        if (iccId == null || iccId.length() <= 0) {
            iccId = "8986009615159A606708";
        }
        simSerial = iccId;
        deviceId = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        connectServer();
    }

    public final int getPort() {
        return this.serverPort;
    }

    public final String getHost() {
        return this.serverHost;
    }

    /**
     * Returns the text after the first "_", or after the first space when there is none. With
     * neither, indexOf gives -1 and verIdx becomes 0, so the whole model is returned. Example:
     * "ABC_12" gives "12". Before connectServer the model is empty and this returns "".
     */
    public final String getModelSuffix() {
        String suffix = "";
        if (this.deviceModel.length() > 0) {
            int idx = this.deviceModel.indexOf("_");
            int verIdx = idx + 1;
            if (idx < 0) {
                verIdx = this.deviceModel.indexOf(" ");
                verIdx = verIdx + 1;
            }
            if (verIdx >= 0) {
                idx = this.deviceModel.length();
                suffix = this.deviceModel.substring(verIdx, idx);
            }
        }
        return suffix;
    }

    /**
     * Returns "1", "2" or "-1" as soon as readState takes one of those values, "3" on timeout, the
     * nonzero readState after finished, "4" on a JSON error, or the card JSON.
     */
    public final String waitForResult() {
        int mdelay = 0;
        String errorCode = "";
        while (!this.finished) {
            SystemClock.sleep(250L);
            DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
            if (this.readState == 1 || this.readState == 2 || this.readState == -1) {
                errorCode = String.format("%d", this.readState);
                return errorCode;
            }
            mdelay += 1;
            // The check fires on the 201st poll, about 201 × 250 ms ≈ 50 seconds, and posts 10002
            // before returning "3".
            if (mdelay > 200) {
                handler.sendEmptyMessage(10002);
                errorCode = String.format("%d", 3);
                return errorCode;
            }
        }
        DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
        if (this.readState != 0) {
            errorCode = String.format("%d", readState);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("address", this.card.address);
                JSONArray avatarArray = new JSONArray();
                if (this.card.avatar != null) {
                    // Bytes are widened to int, so the arrays hold signed values from -128 to 127.
                    for (byte avatarByte : this.card.avatar) {
                        avatarArray.put(avatarByte);
                    }
                }
                json.put("avatar", avatarArray);
                json.put("birth", this.card.birth);
                json.put("cardNo", this.card.cardNo);
                json.put("dn", this.card.dn);
                json.put("ethnicity", this.card.ethnicity);
                json.put("name", this.card.name);
                json.put("period", this.card.period);
                json.put("SAMID", this.card.SAMID);
                json.put("sex", this.card.sex);
                json.put("authority", this.card.authority);
                JSONArray originalBytesArray = new JSONArray();
                if (this.card.originalBytes != null) {
                    for (byte originalByte : this.card.originalBytes) {
                        originalBytesArray.put(originalByte);
                    }
                }
                json.put("originalBytes", originalBytesArray);
                json.put("originalString", this.card.originalString);
                json.put("checkcode", this.card.checkcode);
                json.put("Uuid", this.card.Uuid);
                json.put("TimeTag", this.card.TimeTag);
                json.put("SignStr", this.card.SignStr);
                JSONArray picwltArray = new JSONArray();
                if (this.card.picwlt != null) {
                    for (byte picwltByte : this.card.picwlt) {
                        picwltArray.put(picwltByte);
                    }
                }
                json.put("picwlt", picwltArray);
                this.resultJson = json.toString();
                if (this.resultJson == null || this.resultJson.length() < 2) {
                    if (this.uiHandler != null) {
                        this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                    }
                } else if (this.uiHandler != null) {
                    // uiHandler is told the outcome here, separately from the string returned to
                    // the caller.
                    this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
                }
                return resultJson;
            } catch (JSONException ex) {
                DeviceLog.log("test", ex.toString());
                DeviceLog.log("SENTER.STAGE_LOG", this.resultJson);
                errorCode = "4";
            }
        }
        return errorCode;
    }

    /**
     * Sends a fixed 18-byte frame directly, without buildRequest, and returns true for any
     * non-null reply without checking its content.
     */
    public final boolean sendHandshake() {
        boolean result = false;
        byte[] handshakeCmd = new byte[18];
        handshakeCmd[0] = 18;
        handshakeCmd[2] = -86;
        handshakeCmd[3] = -86;
        handshakeCmd[4] = -86;
        handshakeCmd[5] = -106;
        handshakeCmd[6] = 105;
        handshakeCmd[8] = 11;
        handshakeCmd[9] = 6;
        handshakeCmd[11] = -1;
        handshakeCmd[12] = -14;
        byte[] response = this.transport.transceive(handshakeCmd);
        if (response == null) {
            closeConnection();
        } else {
            byte[] parsed = SenterPacketHelper.parseWriteResponse(response);
            DeviceLog.log("SENTER.DEVICE_LOG", "get:" + b.b(parsed));
            result = true;
        }
        return result;
    }

    /**
     * The same directory where decodePhoto's getFileStreamPath files live.
     */
    public final String getFilesDirPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

}
