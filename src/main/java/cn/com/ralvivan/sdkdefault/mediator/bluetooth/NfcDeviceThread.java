/*
 * Reads an identity card over NFC with the help of a remote server. enableNfc routes tag intents
 * to the activity, and readCard takes a tag intent, collects SIM and device identifiers, connects
 * the nfcnetcomm client and then blocks in buildResultJson. handleCardData splits a raw server
 * packet into base info, photo and an optional trailer, and posts the parsed card to sHandler.
 * NfcMessageHandler handles those messages on this thread's own looper, filling cardInfo and
 * setting avatarReady and stateRet. buildResultJson polls those two fields and returns either JSON
 * or a numeric status string.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import android_serialport_api.b;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import com.ralvivan.ndk.nfcnetcomm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcDeviceThread extends HandlerThread {
    /**
     * Static and shared by every instance: each constructor replaces it, so static callers such as
     * sendCardError reach the most recently built thread's handler.
     */
    static Handler sHandler;
    private String serverAddress;
    private int serverPort;
    Handler callback = null;
    Context context = null;
    OtgCardSession session = null;
    nfcnetcomm nfcNetComm = null;
    private String iccid = "";
    private String meid = "";
    private String samId = "";
    /**
     * Each SERVER_CANNOT_CONNECT or 10002 message decrements this, and a reconnect happens while
     * the result stays >= 0. Starting from 2, failures take it to 1 and then 0 (both reconnect),
     * and the third failure takes it to -1 and gives up.
     */
    static int retryCount = 2;
    private Intent intent = null;
    /**
     * When true, a successful connect does not post READ_CARD_START again.
     */
    boolean reconnecting = false;
    boolean avatarReady = false;
    /**
     * Written on the handler thread and read by the thread polling in buildResultJson, hence
     * volatile. -2 means pending, 0 photo received, 5 photo decode failed, -1 server retries
     * exhausted, and 2 card-error retries exhausted.
     */
    volatile int stateRet = 0;
    /**
     * Filled field by field by NfcMessageHandler, then serialized by buildResultJson.
     */
    IdentityCardZ cardInfo = new IdentityCardZ();
    private String json = "";
    private String keyNm = "";

    public NfcDeviceThread(Handler mHandler, Context mContext) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callback = mHandler;
        this.context = mContext;
        // sHandler is made on the new thread's looper before this constructor returns.
        start();
        // getLooper waits until the started thread has prepared its looper; before start() it
        // would return null.
        sHandler = new NfcMessageHandler(this, getLooper());
        this.session = new OtgCardSession();
    }

    /**
     * A null action gives false, because equals is called on the literals.
     */
    public static boolean isNfcIntent(Intent intent) {
        String action = intent.getAction();
        return "android.nfc.action.NDEF_DISCOVERED".equals(action) || "android.nfc.action.TECH_DISCOVERED".equals(action) || "android.nfc.action.TAG_DISCOVERED".equals(action);
    }

    /**
     * Needs an instance to have been constructed first, otherwise sHandler is null.
     */
    public static void sendCardError() {
        sHandler.sendEmptyMessage(10002);
    }

    /**
     * Reports only through messages. A refused connect or any exception posts
     * SERVER_CANNOT_CONNECT, which the handler treats as a retry. A first successful connect posts
     * READ_CARD_START; a reconnect does not.
     */
    private synchronized void connectServer() {
        try {
            DeviceLog.log("SENTER.DEVICE_LOG", "MEID: " + this.meid);
            DeviceLog.log("SENTER.DEVICE_LOG", "ICCID: " + this.iccid);
            DeviceLog.log("SENTER.DEVICE_LOG", "strKeyNM: " + this.keyNm);
            if (!this.nfcNetComm.Connect(this.serverAddress, this.serverPort, this.meid, this.iccid, this.keyNm)) {
                DeviceLog.log("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            } else {
                DeviceLog.log("SENTER.STAGE_LOG", "服务器连接成功！");
                if (!this.reconnecting) {
                    sHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                }
            }
        } catch (Exception e) {
            DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + this.serverAddress + ":" + this.serverPort);
            sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
        }
    }

    /**
     * The returned true says nothing about success; the outcome arrives as a message on sHandler.
     */
    final synchronized boolean reconnect() {
        connectServer();
        return true;
    }

    public final boolean enableNfc() {
        // Created before the NFC checks, so nfcNetComm exists even when this returns false;
        // readCard needs it.
        this.nfcNetComm = new nfcnetcomm(this.session, this, sHandler);
        if (this.context.getSystemService(Context.NFC_SERVICE) == null) {
            Toast.makeText(this.context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
            return false;
        } else if (NfcAdapter.getDefaultAdapter(this.context) == null || !NfcAdapter.getDefaultAdapter(this.context).isEnabled()) {
            Toast.makeText(this.context, "请打开NFC!", Toast.LENGTH_LONG).show();
            return false;
        } else {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.context);
            // With FLAG_ACTIVITY_SINGLE_TOP the tag is delivered to the running
            // activity instead of starting a new one. The context must be an Activity because of
            // the cast below. The system adds the tag to the intent, so it stays mutable.
            PendingIntent pi = PendingIntent.getActivity(this.context, 0, new Intent(this.context, this.context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            IntentFilter[] intentFilters = new IntentFilter[0];
            // True only when foreground dispatch was enabled.
            boolean bootUP = false;
            if (null != adapter) {
                adapter.enableForegroundDispatch((Activity) this.context, pi, intentFilters, (String[][]) null);
                Toast.makeText(this.context, "请放置身份证!", Toast.LENGTH_LONG).show();
                bootUP = true;
            }
            return bootUP;
        }
    }

    /**
     * The context must be an Activity; nothing is done when the adapter is missing or NFC is off.
     */
    public final void disableNfc() {
        NfcAdapter adapter;
        if (NfcAdapter.getDefaultAdapter(this.context) != null && NfcAdapter.getDefaultAdapter(this.context).isEnabled() && null != (adapter = NfcAdapter.getDefaultAdapter(this.context))) {
            adapter.disableForegroundDispatch((Activity) this.context);
        }
    }

    @Override // android.os.HandlerThread
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
    }

    /**
     * Called by the handler on READ_CARD_START; its body is empty, so that notification has no
     * effect here.
     */
    public final void onReaderStatus(NFCardReader.READER_STATUS readerStatus) {
    }

    /**
     * Blocks the caller for up to about 62.5 s inside buildResultJson. It must not run on this
     * HandlerThread, because the fields it waits for are set by messages handled on this thread.
     * enableNfc and the server setters must be called first.
     */
    public final String readCard(Intent intent) {
        this.avatarReady = false;
        // -2 is not one of the terminal values the poll checks, so waiting continues until the
        // handler sets one.
        this.stateRet = -2;
        DeviceLog.log("SENTER.STAGE_LOG", "readCardWithIntent");
        this.reconnecting = false;
        this.intent = intent;
        this.session.reset();
        this.session.setIntent(this.intent);
        // Needs phone-state permission. A missing or empty SIM serial falls back to the fixed
        // value below.
        this.iccid = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (this.iccid == null || this.iccid.length() <= 0) {
            this.iccid = "8986009615159A606708";
        }
        this.meid = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // Also called by the handler before each reconnect, so it precedes every Connect.
        this.nfcNetComm.setJNIEnv();
        connectServer();
        // The handler forwards this progress value of 0 to the callback.
        Message msg = new Message();
        msg.what = ConsantHelper.READ_CARD_PROGRESS;
        msg.obj = 0;
        sHandler.sendMessage(msg);
        return buildResultJson();
    }

    /**
     * Expects all to hold the base-info length at bytes 10-11 and the photo length at 12-13
     * (big-endian), then base info from 14, then the photo, then an optional trailer. Example:
     * lengths 0x0100 and 0x0400 give base info at 14..269, the photo at 270..1293 and cardenddata
     * 1294.
     */
    public final void handleCardData(byte[] rawapdusArray, byte[] rawDnArray) {
        // Reset and close run first, before any packet check, so the session and connection are
        // closed on every path, including the failure ones.
        this.session.reset();
        this.nfcNetComm.Close();
        byte[] frame = SenterPacketHelper.extractPayload(rawapdusArray);
        byte[] all = SenterPacketHelper.parseDataBlocks(frame);
        DeviceLog.log("SENTER.DEVICE_LOG", "all:" + b.b(all));
        // A null or short result falls through to the SERVER_CANNOT_CONNECT post at the end, which
        // starts the retry path.
        if (all != null && all.length >= 19) {
            int baseinfolen = ((all[10] & 0xFF) << 8) + (all[11] & 0xFF);
            // Every slice is bounds-checked first. A length that overruns the buffer posts
            // SERVER_CANNOT_CONNECT instead of throwing.
            if (!fits(all, 14, baseinfolen)) {
                sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                return;
            }
            byte[] originalBytes = new byte[baseinfolen];
            System.arraycopy(all, 14, originalBytes, 0, baseinfolen);
            // The whole buffer is passed, not the base-info slice.
            IdentityCard idc = SenterPacketHelper.parseIdentityCard(all);
            idc.DN = b.c(rawDnArray);
            idc.SAMID = this.samId;
            idc.originalBytes = originalBytes;
            idc.originalString = Base64.encodeToString(originalBytes, Base64.NO_WRAP);
            int photoLength = ((all[12] & 0xFF) << 8) + (all[13] & 0xFF);
            if (!fits(all, baseinfolen + 14, photoLength)) {
                sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                return;
            }
            byte[] photo = new byte[photoLength];
            System.arraycopy(all, baseinfolen + 14, photo, 0, photoLength);
            byte[] sc512Bytes = new byte[2];
            sc512Bytes[1] = 32;
            byte[] lenData = b.b(photoLength);
            byte[] lenTag = {sc512Bytes[0], sc512Bytes[1]};
            byte[] result = b.a(lenTag, lenData);
            byte[] checkcode = b.a(result, photo);
            // Index just past the photo; the trailer marker is read at cardenddata+1..+5, and the
            // byte at cardenddata itself is not examined.
            int cardenddata = 14 + baseinfolen + photoLength;
            DeviceLog.log("SENTER.DEVICE_LOG", "all:" + b.b(all));
            // Strictly greater so that cardenddata+5 is a valid index. With cardenddata 1294, the
            // length must be at least 1300.
            if (all.length > cardenddata + 5) {
                // Five 0xAA bytes: a 32-byte checksum follows
                if (all[cardenddata + 1] == -86 && all[cardenddata + 2] == -86 && all[cardenddata + 3] == -86 && all[cardenddata + 4] == -86 && all[cardenddata + 5] == -86) {
                    byte[] checksum = new byte[32];
                    // The checksum starts right after the marker, at cardenddata+6. In the example
                    // that is 1300..1331, so the length must be at least 1332.
                    int endindex = cardenddata + 1 + 5;
                    if (!fits(all, endindex, 32)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    System.arraycopy(all, endindex, checksum, 0, 32);
                    DeviceLog.log("SENTER.DEVICE_LOG", "checksum:" + b.b(checksum));
                    // Decoded with the platform default charset.
                    idc.checkcode = new String(checksum);
                    DeviceLog.log("SENTER.DEVICE_LOG", new String(checksum));
                // Five 0xBB bytes: length-prefixed uuid, time tag and signature follow
                } else if (all[cardenddata + 1] == -69 && all[cardenddata + 2] == -69 && all[cardenddata + 3] == -69 && all[cardenddata + 4] == -69 && all[cardenddata + 5] == -69) {
                    // The two bytes before each of uuid, time tag and signature give that field's
                    // length. Each field starts right after its two prefix bytes, and the next
                    // prefix follows the field.
                    if (!fits(all, cardenddata + 6, 2)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] lenUuidData = {all[cardenddata + 6], all[cardenddata + 7]};
                    int buuidlen = b.a(lenUuidData);
                    if (!fits(all, cardenddata + 1 + 5 + 2, buuidlen)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] buuid = new byte[buuidlen];
                    System.arraycopy(all, cardenddata + 1 + 5 + 2, buuid, 0, buuidlen);
                    DeviceLog.log("SENTER.DEVICE_LOG", "buuid:" + b.b(buuid));
                    DeviceLog.log("SENTER.DEVICE_LOG", new String(buuid));
                    idc.Uuid = new String(buuid);
                    int endindex2 = cardenddata + 1 + 5 + 2 + buuidlen;
                    if (!fits(all, endindex2, 2)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] lenBtimetagData = {all[endindex2], all[endindex2 + 1]};
                    int btimetaglen = b.a(lenBtimetagData);
                    if (!fits(all, endindex2 + 2, btimetaglen)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] btimetag = new byte[btimetaglen];
                    System.arraycopy(all, endindex2 + 2, btimetag, 0, btimetaglen);
                    DeviceLog.log("SENTER.DEVICE_LOG", "btimetag:" + b.b(btimetag));
                    DeviceLog.log("SENTER.DEVICE_LOG", new String(btimetag));
                    idc.TimeTag = new String(btimetag);
                    int endindex3 = endindex2 + 2 + btimetaglen;
                    if (!fits(all, endindex3, 2)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] lenBsignstrData = {all[endindex3], all[endindex3 + 1]};
                    int bsignstrlen = b.a(lenBsignstrData);
                    if (!fits(all, endindex3 + 2, bsignstrlen)) {
                        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                    byte[] bsignstr = new byte[bsignstrlen];
                    System.arraycopy(all, endindex3 + 2, bsignstr, 0, bsignstrlen);
                    DeviceLog.log("SENTER.DEVICE_LOG", "bsignstr:" + b.b(bsignstr));
                    DeviceLog.log("SENTER.DEVICE_LOG", new String(bsignstr));
                    idc.SignStr = new String(bsignstr);
                }
            } else {
                idc.checkcode = "";
                idc.Uuid = "";
                idc.TimeTag = "";
                idc.SignStr = "";
            }
            idc.picwlt = photo;
            // Handled by NfcMessageHandler on this thread's looper, which copies idc into
            // cardInfo.
            Message msg = new Message();
            msg.what = ConsantHelper.READ_CARD_SUCCESS;
            msg.obj = idc;
            sHandler.sendMessage(msg);
            return;
        }
        sHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
    }

    /**
     * Written as offset <= length - len so that offset+len cannot overflow. With data.length 20
     * and offset 14, length 6 fits and length 7 does not.
     */
    private static boolean fits(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    /**
     * Address, port and keyNm are read by connectServer, so set them before readCard.
     */
    public final void setServerAddress(String addr) {
        this.serverAddress = addr;
    }

    public final void setPort(int port) {
        this.serverPort = port;
    }

    public final void setKeyNm(String keyNmStr) {
        this.keyNm = keyNmStr;
    }

    public final String getFilesDirPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public final int getPort() {
        return this.serverPort;
    }

    public final String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Sleeps 250 ms per pass. It returns early on stateRet 1, 2 or -1, and after 250 passes (about
     * 62.5 s) it posts 10002 and returns "3". Once avatarReady is set, it returns stateRet as text
     * if nonzero, otherwise the JSON.
     */
    public final String buildResultJson() {
        int icount = 0;
        // Poll every 250 ms until the photo arrives or an error state is set
        while (!this.avatarReady) {
            SystemClock.sleep(250L);
            DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateRet);
            if (this.stateRet == 1 || this.stateRet == 2 || this.stateRet == -1) {
                DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.stateRet));
                return String.format("%d", this.stateRet);
            }
            icount++;
            if (icount > 250) {
                DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时 > 200", new Object[0]));
                sHandler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }
        DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateRet);
        // READ_PHOTO_SUCESS sets avatarReady and stateRet 0 together, so this catches a state
        // written after that.
        if (this.stateRet != 0) {
            DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.stateRet));
            return String.format("%d", this.stateRet);
        }
        // Byte arrays become JSON arrays of signed numbers, so 0xFF is written as -1.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("address", this.cardInfo.address);
            JSONArray jsonArray = new JSONArray();
            if (this.cardInfo.avatar != null) {
                for (byte d : this.cardInfo.avatar) {
                    jsonArray.put(d);
                }
            }
            jsonobj.put("avatar", jsonArray);
            jsonobj.put("birth", this.cardInfo.birth);
            jsonobj.put("cardNo", this.cardInfo.cardNo);
            jsonobj.put("dn", this.cardInfo.dn);
            jsonobj.put("ethnicity", this.cardInfo.ethnicity);
            jsonobj.put("name", this.cardInfo.name);
            jsonobj.put("period", this.cardInfo.period);
            jsonobj.put("SAMID", this.cardInfo.SAMID);
            jsonobj.put("sex", this.cardInfo.sex);
            jsonobj.put("authority", this.cardInfo.authority);
            JSONArray jsonArray2 = new JSONArray();
            if (this.cardInfo.originalBytes != null) {
                for (byte d2 : this.cardInfo.originalBytes) {
                    jsonArray2.put(d2);
                }
            }
            jsonobj.put("originalBytes", jsonArray2);
            jsonobj.put("originalString", this.cardInfo.originalString);
            jsonobj.put("checkcode", this.cardInfo.checkcode);
            jsonobj.put("Uuid", this.cardInfo.Uuid);
            jsonobj.put("TimeTag", this.cardInfo.TimeTag);
            jsonobj.put("SignStr", this.cardInfo.SignStr);
            JSONArray jsonArray3 = new JSONArray();
            if (this.cardInfo.picwlt != null) {
                for (byte lb : this.cardInfo.picwlt) {
                    jsonArray3.put(lb);
                }
            }
            jsonobj.put("picwlt", jsonArray3);
            this.json = jsonobj.toString();
            // The callback only gets the bare READ_CARD_SUCCESS code; the JSON itself goes to the
            // caller.
            if (this.json != null && this.json.length() >= 2) {
                if (this.callback != null) {
                    this.callback.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
                }
                return this.json;
            } else if (this.callback != null) {
                this.callback.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
            }
        } catch (JSONException e) {
            DeviceLog.log("test", e.toString());
        }
        DeviceLog.log("SENTER.STAGE_LOG", this.json);
        // "4" is returned when building the JSON throws or the text is shorter than 2 characters.
        return "4";
    }
}
