/*
 * Drives a card reader over a Bluetooth link on a background HandlerThread and relays its results
 * to the app. The flow is: connectDevice opens the reader and creates the native network bridge,
 * then connectAndWait gathers phone identifiers, passes the reader's serial reply to the server in
 * connect, and polls waitForResult until state or finished changes. onCardRead and onErrorCode
 * report through the static messageHandler, which onLooperPrepared creates on this thread's
 * looper. readCardId, writeSimCard, sendHex and checkDevice send card commands with a shared
 * pattern: preset returnCode to 248, send, and on 248 send the short start packet and disconnect.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BluetoothThread extends HandlerThread {
   /**
    * Created in onLooperPrepared, so it stays null until this thread's looper is ready. Being
    * static, the most recently started thread's handler replaces any earlier one, and every
    * instance posts card results and errors through it.
    */
   static Handler messageHandler = null;
   /**
    * Reset to 2 by connectAndWait and set to -1 when onErrorCode receives code 2.
    */
   static int sessionState = 2;
   private BluetoothDevice device;
   private String host;
   private int port;
   /**
    * Holds the JSON text that waitForResult builds from card; it is also what waitForResult
    * returns on success.
    */
   private String jsonResult;
   /**
    * Created by connectDevice and set to null by disconnect. Every send checks it for null, and a
    * null connection leaves returnCode at 248, which callers treat as a failed send.
    */
   BluetoothCardReader connection = null;
   /**
    * This value, meid and keyName are the identifiers handed to the server in connect.
    */
   private String simSerial = "";
   private String meid = "";
   private String keyName = "";
   /**
    * waitForResult serializes this object's fields into jsonResult.
    */
   IdentityCardZ card = new IdentityCardZ();
   private String samId = "";
   /**
    * Cleared in connectAndWait; connect posts READ_CARD_START to the UI only while this is false.
    */
   boolean connected = false;
   /**
    * waitForResult keeps polling until this becomes true or state takes a terminal value.
    */
   boolean finished = false;
   /**
    * Volatile because waitForResult polls it in a loop while other code writes it. connectAndWait
    * sets -2, onErrorCode sets 1, and a failed photo decode sets 5. waitForResult returns early on
    * 1, 2 or -1 and treats 0 and 5 as success.
    */
   volatile int state = 0;
   private volatile int busy = 0;
   /**
    * 248 is the value every method reads as a failed send. Each method presets it before sending,
    * so a missing connection also counts as failure.
    */
   int returnCode = 0;
   bluenetcomm netComm = null;
   /**
    * Upper-cased text of the reader's reply in connect; it selects the chunk size and is what
    * getSerialNumber trims.
    */
   private String blueSerial = "";
   Handler uiHandler;
   Context context;

   /**
    * start() returns before onLooperPrepared runs on the new thread, so messageHandler may still
    * be null just after construction. connectDevice passes the current messageHandler to the
    * network bridge, so it should be called only after the looper is ready.
    */
   public BluetoothThread(Handler uiHandler, Context context) {
      super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);
      this.uiHandler = uiHandler;
      this.context = context;
      this.start();
   }

   /**
    * Later calls such as connect and onCardRead dereference netComm, so they must not run after
    * this until connectDevice creates a new bridge.
    */
   static void releaseNetComm(BluetoothThread thread, bluenetcomm comm) {
      thread.netComm = null;
   }

   // Writes the WLT photo data to a file, converts it to a bitmap and posts the result.
   static void decodePhoto(BluetoothThread thread, byte[] wltData) {
      // Logs the incoming length, with 0 for null, before the size check.
      DeviceLog.log("SENTER.DEVICE_LOG", "send getImageInfo: data len=" + (wltData == null ? 0 : wltData.length) + android_serialport_api.b.b(wltData));
      // Null data or data shorter than 1024 bytes is ignored entirely: nothing is written and no
      // message is posted.
      if(wltData != null && wltData.length >= 1024) {
         // Both paths are fixed names in the app's private file area, so overlapping calls would
         // share the same two files.
         File wltFile = thread.context.getFileStreamPath("image.wlt");
         File bmpFile = thread.context.getFileStreamPath("image.bmp");
         String wltPath = wltFile.getAbsolutePath();
         String bmpPath = bmpFile.getAbsolutePath();
         FileOutputStream stream = null;
         DecodeWlt wlt = new DecodeWlt();

         try {
            stream = new FileOutputStream(wltPath);
            stream.write(wltData);
            stream.close();
            // Converts the written WLT file into the bitmap file; only a positive result posts the
            // photo.
            int result = wlt.Wlt2Bmp(wltPath, bmpPath);
            System.out.println("result=" + result);

            try {
               // Blocks the calling thread for one second before the bitmap file is read. An
               // interrupt only prints the stack trace and then continues.
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // A result of zero or less posts nothing, but the temporary files are still deleted
            // below.
            if(result > 0) {
               Message message = new Message();
               message.what = ConsantHelper.READ_PHOTO_SUCESS;
               // The decoded bitmap is re-encoded as PNG bytes, and those bytes are the message
               // payload.
               message.obj = SenterPacketHelper.bitmapToPngBytes(BitmapFactory.decodeFile(bmpPath));
               messageHandler.sendMessage(message);
            }

            // The WLT file and then the BMP file are deleted after every attempt that does not
            // throw. If an exception occurs, both are left on disk.
            File file = new File(wltPath);
            if(file.isFile() && file.exists()) {
               if(file.delete()) {
                  DeviceLog.log("SENTER.DEVICE_LOG", "删除成功");
               } else {
                  DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
               }
            }

            File photoFile = new File(bmpPath);
            if(photoFile.isFile() && photoFile.exists()) {
               if(photoFile.delete()) {
                  DeviceLog.log("SENTER.DEVICE_LOG", "删除成功photo");
               } else {
                  DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
               }
            }
         } catch (Exception e) {
            // Any exception marks state 5, which waitForResult accepts as success. It still posts
            // READ_PHOTO_SUCESS, but with 1024 zero bytes in place of a photo, and only if
            // messageHandler exists.
            thread.state = 5;
            byte[] emptyPhoto = new byte[1024];
            Arrays.fill(emptyPhoto, (byte)0);
            Message message = new Message();
            message.what = ConsantHelper.READ_PHOTO_SUCESS;
            message.obj = emptyPhoto;
            if(messageHandler != null) {
               messageHandler.sendMessage(message);
            }
         } finally {
            // Covers the case where write threw before the earlier close ran; closing an
            // already-closed FileOutputStream has no effect.
            if(stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
               }
            }
         }
      }
   }

   // Intentionally left empty.
   static void setPending(BluetoothThread thread, boolean pending) {
   }

   /**
    * Checks that the range from offset to offset+length lies inside data. It compares length with
    * data.length - offset instead of adding, so large values cannot overflow. Example: for a
    * 100-byte array with offset 14 and length 90, the test is 90 <= 86, which is false.
    */
   private static boolean isWithin(byte[] data, int offset, int length) {
      return data != null && offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
   }

   /**
    * Used by onCardRead for each malformed buffer: it posts 10002 when a handler exists, then
    * drops the reader link.
    */
   private void rejectCardData() {
      if(messageHandler != null) {
         messageHandler.sendEmptyMessage(10002);
      }

      this.disconnect();
   }

   /**
    * Synchronized, so two connect calls on one instance cannot interleave their reader and server
    * traffic.
    */
   final synchronized void connect() {
      // Cleared first so getSerialNumber returns "" if the reader does not answer.
      this.blueSerial = "";

      try {
         DeviceLog.log("SENTER.DEVICE_LOG", "MEID: " + this.meid);
         DeviceLog.log("SENTER.DEVICE_LOG", "ICCID: " + this.simSerial);
         DeviceLog.log("SENTER.DEVICE_LOG", "strKeyNM: " + this.keyName);
         this.returnCode = 248;
         this.returnCode = this.connection.sendCommand(SenterPacketHelper.aidSelectAlt);
         // A failed send or a no-card reply returns without posting anything and without changing
         // state. connectAndWait's polling then runs until its 200-step timeout, about 50 seconds,
         // and returns "3".
         if(this.returnCode == 248) {
            return;
         }

         byte[] data = SenterPacketHelper.readResponse(this.connection);
         if(SenterPacketHelper.isNoCardResponse(data)) {
            return;
         }

         DeviceLog.log("SENTER.DEVICE_LOG", "getblueserial:" + android_serialport_api.b.b(data));
         this.blueSerial = (new String(data)).toUpperCase();
         DeviceLog.log("SENTER.DEVICE_LOG", "getblueserial:" + this.blueSerial);
         // The first test wins. A serial containing any of the seven listed forms gets chunk size
         // 80 with the flag off, one containing "710BM" gets 250 with the flag off, and anything
         // else gets 250 with the flag on. Example: "XX710_A01" matches "710_A" and gets 80.
         if(!this.blueSerial.contains("710__") && !this.blueSerial.contains("710_B") && !this.blueSerial.contains("710B_") && !this.blueSerial.contains("710A_") && !this.blueSerial.contains("710_A") && !this.blueSerial.contains("710 B") && !this.blueSerial.contains("710B ")) {
            if(this.blueSerial.contains("710BM")) {
               SenterPacketHelper.chunkSize = 250;
               SenterPacketHelper.enabled = false;
            } else {
               SenterPacketHelper.chunkSize = 250;
               SenterPacketHelper.enabled = true;
            }
         } else {
            SenterPacketHelper.chunkSize = 80;
            SenterPacketHelper.enabled = false;
         }

         // The value computed from the first two reply bytes is used as the exclusive end index,
         // so the copy starts just after those two bytes.
         byte[] payload = Arrays.copyOfRange(data, 2, android_serialport_api.b.a(new byte[]{data[0], data[1]}));
         data = android_serialport_api.b.a(android_serialport_api.b.a(payload.length), payload);
         // The chunk flag chosen above travels to the server with the identifiers. On failure the
         // reader gets the short start packet and the app gets SERVER_CANNOT_CONNECT, but state is
         // left unchanged.
         if(!this.netComm.Connect(this.host, this.port, this.meid, this.simSerial, this.keyName, data, SenterPacketHelper.enabled)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            return;
         } else {
            DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接成功！" + this.host + ":" + this.port);
            if(!this.connected && this.uiHandler != null) {
               this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
            }

         }
      } catch (Exception e) {
         // Any exception, including one from a short reply or a null netComm, takes the same path
         // as a refused server connection.
         DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + this.host + ":" + this.port);
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
      }
   }

   /**
    * Sends the idle command. It returns -1 and disconnects on a failed send or a no-card reply;
    * otherwise it returns 0 and leaves the link open. readCardId ignores the result and
    * disconnects itself afterwards.
    */
   private int verifyCardState() {
      byte[] packet = SenterPacketHelper.buildRequest(SenterPacketHelper.idleCommand);
      this.returnCode = 248;
      if(this.connection != null) {
         this.returnCode = this.connection.sendCommand(packet);
      }

      if(this.returnCode == 248) {
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         this.disconnect();
         return -1;
      } else {
         packet = SenterPacketHelper.readResponse(this.connection);
         DeviceLog.log("SENTER.DEVICE_LOG", "getsendroot:" + android_serialport_api.b.b(packet));
         if(SenterPacketHelper.isNoCardResponse(packet)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return -1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Returns -1 on communication failure or a bad card id, 1 when the first response check fails,
    * and 0 when both checks pass. Every return path disconnects first. arrCardId must be long
    * enough to hold the parsed id text, or arraycopy throws.
    */
   public final int readCardId(byte[] arrCardId) {
      byte[] bReturn = null;

      int i;
      // Only the reply to the last init command is kept and passed to parseCcid.
      for(i = 0; i < SenterPacketHelper.initCommands.length; ++i) {
         byte[] bSend = SenterPacketHelper.buildRequest(SenterPacketHelper.initCommands[i]);
         this.returnCode = 248;
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(bSend);
         }

         if(this.returnCode == 248) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return -1;
         }

         bReturn = SenterPacketHelper.readResponse(this.connection);
         if(SenterPacketHelper.isNoCardResponse(bReturn)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return -1;
         }
      }

      String instr = SenterPacketHelper.parseCcid(bReturn);
      // An id that is empty or contains eight zeros in a row is rejected with -1.
      if(instr.indexOf("00000000") < 0 && instr.length() != 0) {
         byte[] iccidstr = instr.getBytes();
         System.arraycopy(iccidstr, 0, arrCardId, 0, iccidstr.length);
         DeviceLog.log("SENTER.DEVICE_LOG", "iccid ascii:" + android_serialport_api.b.b(iccidstr));
         byte[] bReturn1 = null;

         int j;
         String hex;
         // Only the reply to the last command in this loop is inspected below, so the list must
         // not be empty.
         for(j = 0; j < SenterPacketHelper.apduCommands.length; ++j) {
            byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.apduCommands[j]);
            this.returnCode = 248;
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(request);
            }

            if(this.returnCode == 248) {
               if(this.connection != null) {
                  this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
               }

               this.disconnect();
               return -1;
            }

            bReturn1 = SenterPacketHelper.readResponse(this.connection);
            if(SenterPacketHelper.isNoCardResponse(bReturn1)) {
               if(this.connection != null) {
                  this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
               }

               this.disconnect();
               return -1;
            }
            
         }
         
         hex = "";

         // Builds lowercase hex from byte 2 onward, two characters per byte. A valid reply
         // therefore has 13 bytes: 2 skipped plus 11, giving 22 characters.
         for(j = 2; j < bReturn1.length; ++j) {
            String hexByte = String.format("%02x", bReturn1[j]);
            hex = hex + hexByte;
         }

         // This first check returns 1 rather than -1, letting the caller tell a wrong answer apart
         // from a lost link.
         if(hex.length() != 22) {
        	this.verifyCardState();
            this.disconnect();
            return 1;
         }

         // The first 18 characters, nine bytes, must all be FF, and the last four must be 9000.
         // equalsIgnoreCase is needed because %02x produces lowercase.
         instr = hex.substring(0, 18);
         hex = hex.substring(18, 22);
         if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(instr)) {
            this.verifyCardState();
            this.disconnect();
            return 1;
         }

         if(!"9000".equalsIgnoreCase(hex)) {
            this.verifyCardState();
            this.disconnect();
            return 1;
         }

         for(i = 0; i < SenterPacketHelper.statusCommands.length; ++i) {
            byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.statusCommands[i]);
            this.returnCode = 248;
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(request);
            }

            if(this.returnCode == 248) {
               if(this.connection != null) {
                  this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
               }

               this.disconnect();
               return -1;
            }

            bReturn1 = SenterPacketHelper.readResponse(this.connection);
            if(SenterPacketHelper.isNoCardResponse(bReturn1)) {
               if(this.connection != null) {
                  this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
               }

               this.disconnect();
               return -1;
            }
         }

         // Runs before the second check whatever the outcome. It may already have disconnected, in
         // which case the disconnect calls below find connection null and only report again.
         this.verifyCardState();
         hex = "";

         for(j = 2; j < bReturn1.length; ++j) {
            String hexByte = String.format("%02x", bReturn1[j]);
            hex = hex + hexByte;
         }

         // The same 22-character format is required here, but any mismatch now returns -1.
         if(hex.length() != 22) {
            this.disconnect();
            return -1;
         } else {
            instr = hex.substring(0, 18);
            hex = hex.substring(18, 22);
            if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(instr)) {
               this.disconnect();
               return -1;
            } else if(!"9000".equalsIgnoreCase(hex)) {
               this.disconnect();
               return -1;
            } else {
               this.disconnect();
               return 0;
            }
         }
      } else {
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         this.disconnect();
         return -1;
      }
   }

   /**
    * Returns "-1" at once if connectDevice never found a device. Otherwise it blocks in
    * waitForResult, so it must not be called on a thread that has to stay responsive.
    */
   public final String connectAndWait() {
      this.finished = false;
      this.state = -2;
      if(this.device == null) {
         return "-1";
      } else {
         this.busy = 1;
         sessionState = 2;
         this.connected = false;
         // When the SIM serial is null or empty, a fixed placeholder string is sent instead.
         this.simSerial = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
         if(this.simSerial == null || this.simSerial.length() <= 0) {
            this.simSerial = "8986009615159A606708";
         }

         this.meid = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
         DeviceLog.log("SENTER.DEVICE_LOG", "MEID: " + this.meid);
         this.connect();
         return this.waitForResult();
      }
   }

   /**
    * Only code 2 changes state, to 1, which makes waitForResult return "1". Other codes post 10002
    * but leave state untouched. messageHandler must already exist.
    */
   public final void onErrorCode(int code) {
	   if(code == 2) {
         this.state = 1;
         sessionState = -1;
         messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
      } else {
    	  messageHandler.sendEmptyMessage(10002);
      }

   }

   /**
    * Before parsing, it sends the AID select to the reader and closes the server bridge. Parsing
    * then requires, in this order: 14 header bytes, the text block, the photo block, and an
    * optional trailer. Any range failure calls rejectCardData and returns without posting a card.
    */
   public final void onCardRead(byte[] arrData, byte[] arrCert) {
      DeviceLog.log("SENTER.DEVICE_LOG", ">1024");
      if(this.connection != null) {
         this.connection.sendCommand(SenterPacketHelper.aidSelect);
      }

      this.netComm.Close();
      byte[] newData = SenterPacketHelper.extractPayload(arrData);
      newData = SenterPacketHelper.parseDataBlocks(newData);
      // Null or anything shorter than the 14-byte header cannot hold the two length fields.
      if(newData == null || newData.length < 14) {
         this.rejectCardData();
         return;
      }

      // Text length at bytes 10-11, photo length at bytes 12-13, data starts at 14.
      int textLength = ((newData[10] & 0xFF) << 8) + (newData[11] & 0xFF);
      if(!isWithin(newData, 14, textLength)) {
         this.rejectCardData();
         return;
      }

      byte[] arrText = new byte[textLength];
      System.arraycopy(newData, 14, arrText, 0, textLength);
      // The parser receives the whole buffer, not just arrText; DN, SAMID and the raw text are
      // then set on its result.
      IdentityCard card = SenterPacketHelper.parseIdentityCard(newData);
      byte[] lenavatar = new byte[2];
      lenavatar[0] = 0;
      lenavatar[1] = 32;
      card.DN = android_serialport_api.b.c(arrCert);
      card.SAMID = this.samId;
      card.originalBytes = arrText;
      card.originalString = Base64.encodeToString(arrText, Base64.NO_WRAP);

      // arrCert is reused to hold the photo length bytes after the certificate has been consumed
      // into DN.
      arrCert = new byte[2];
      arrCert[0] = newData[12];
      arrCert[1] = newData[13];
      int avatarLength = ((arrCert[0] & 0xFF) << 8) + (arrCert[1] & 0xFF);
      if(!isWithin(newData, 14 + textLength, avatarLength)) {
         this.rejectCardData();
         return;
      }

      byte[] arrAvatar = new byte[avatarLength];
      System.arraycopy(newData, 14 + textLength, arrAvatar, 0, avatarLength);
      arrCert = android_serialport_api.b.a(lenavatar, android_serialport_api.b.b(avatarLength));
      android_serialport_api.b.a(arrCert, arrAvatar);
      // Marks the byte right after the photo. Example: text 256 bytes and photo 1024 bytes give 14
      // + 256 + 1024 = 1294.
      int index = 14 + textLength + avatarLength;
      byte[] bchecksum;
      byte[] tmpblength2;
      int nbtargetchecklen;
      byte[] tmptarget;
      byte[] nbtargetbuuid;
      // A trailer needs more than index + 5 bytes. The byte at index itself is skipped, and the
      // marker occupies index+1 to index+5.
      if(newData.length > index + 5) {
         // Five bytes of -86 (0xAA) mean a 32-byte checksum follows at index+6.
         if(newData[index + 1] == -86 && newData[index + 2] == -86 && newData[index + 3] == -86 && newData[index + 4] == -86 && newData[index + 5] == -86) {
            if(!isWithin(newData, index + 6, 32)) {
               this.rejectCardData();
               return;
            }

        	bchecksum = new byte[32];
            System.arraycopy(newData, index + 6, bchecksum, 0, 32);
            DeviceLog.log("SENTER.DEVICE_LOG", "checksum:" + android_serialport_api.b.b(bchecksum));
            card.checkcode = new String(bchecksum);
            DeviceLog.log("SENTER.DEVICE_LOG", new String(bchecksum));
         } else if(newData[index + 1] == -69 && newData[index + 2] == -69 && newData[index + 3] == -69 && newData[index + 4] == -69 && newData[index + 5] == -69) {
            if(!isWithin(newData, index + 6, 2)) {
               this.rejectCardData();
               return;
            }

            arrCert = new byte[2];
            arrCert[0] = newData[index + 6];
            arrCert[1] = newData[index + 7];
            int fieldLength = android_serialport_api.b.a(arrCert);
            if(!isWithin(newData, index + 8, fieldLength)) {
               this.rejectCardData();
               return;
            }

            nbtargetbuuid = new byte[fieldLength];
            System.arraycopy(newData, index + 8, nbtargetbuuid, 0, nbtargetbuuid.length);
            DeviceLog.log("SENTER.DEVICE_LOG", "buuid:" + android_serialport_api.b.b(nbtargetbuuid));
            DeviceLog.log("SENTER.DEVICE_LOG", new String(nbtargetbuuid));
            card.Uuid = new String(nbtargetbuuid);
            // Position of the time tag's length. Example: with a 16-byte uuid it is index + 8 + 16
            // = index + 24.
            nbtargetchecklen = index + 8 + nbtargetbuuid.length;
            if(!isWithin(newData, nbtargetchecklen, 2)) {
               this.rejectCardData();
               return;
            }

            tmpblength2 = new byte[2];
            tmpblength2[0] = newData[nbtargetchecklen];
            tmpblength2[1] = newData[nbtargetchecklen + 1];
            fieldLength = android_serialport_api.b.a(tmpblength2);
            if(!isWithin(newData, nbtargetchecklen + 2, fieldLength)) {
               this.rejectCardData();
               return;
            }

            tmptarget = new byte[fieldLength];
            System.arraycopy(newData, nbtargetchecklen + 2, tmptarget, 0, tmptarget.length);
            DeviceLog.log("SENTER.DEVICE_LOG", "btimetag:" + android_serialport_api.b.b(tmptarget));
            DeviceLog.log("SENTER.DEVICE_LOG", new String(tmptarget));
            card.TimeTag = new String(tmptarget);
            nbtargetchecklen = nbtargetchecklen + 2 + tmptarget.length;
            if(!isWithin(newData, nbtargetchecklen, 2)) {
               this.rejectCardData();
               return;
            }

            tmpblength2 = new byte[2];
            tmpblength2[0] = newData[nbtargetchecklen];
            tmpblength2[1] = newData[nbtargetchecklen + 1];
            fieldLength = android_serialport_api.b.a(tmpblength2);
            if(!isWithin(newData, nbtargetchecklen + 2, fieldLength)) {
               this.rejectCardData();
               return;
            }

            tmptarget = new byte[fieldLength];
            System.arraycopy(newData, nbtargetchecklen + 2, tmptarget, 0, tmptarget.length);
            DeviceLog.log("SENTER.DEVICE_LOG", "bsignstr:" + android_serialport_api.b.b(tmptarget));
            DeviceLog.log("SENTER.DEVICE_LOG", new String(tmptarget));
            card.SignStr = new String(tmptarget);
         }
      } else {
         // Without a trailer the four fields become empty strings. A trailer with neither marker
         // leaves them as the parser set them.
         card.checkcode = "";
         card.Uuid = "";
         card.TimeTag = "";
         card.SignStr = "";
      }

      // The raw WLT photo is attached unconverted; the success message goes out before the link is
      // dropped.
      card.picwlt = arrAvatar;
      Message message = new Message();
      message.what = ConsantHelper.READ_CARD_SUCCESS;
      message.obj = card;
      DeviceLog.log("SENTER.DEVICE_LOG", "send READ_CARD_SUCCESS:");
      messageHandler.sendMessage(message);
      this.disconnect();
   }

   /**
    * getRemoteDevice throws IllegalArgumentException for a malformed address rather than returning
    * null. The bridge is created only when the reader opens, and it receives messageHandler as it
    * stands at that moment.
    */
   public final boolean connectDevice(String bbmac) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      this.device = adapter.getRemoteDevice(bbmac);
      if(this.device == null) {
         return false;
      } else {
         this.connection = new BluetoothCardReader(this.device, this.uiHandler);
         boolean bRet = this.connection.open();
         if(bRet) {
            this.netComm = new bluenetcomm(this.connection, this, messageHandler);
            this.netComm.setJNIEnv();
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            DeviceLog.log("SENTER.NFC_CARD_LOG", "open blue ok2");
            if(this.uiHandler != null) {
               // 112 reports a successful open and 113 a failed one, each carrying the device
               // name.
               this.uiHandler.obtainMessage(112, this.device.getName()).sendToTarget();
            }
         } else {
            DeviceLog.log("SENTER.NFC_CARD_LOG", "open blue failed");
            if(this.uiHandler != null) {
            	this.uiHandler.obtainMessage(113, this.device.getName()).sendToTarget();
            }
         }

         return bRet;
      }
   }

   public final boolean writeSimCard(String imsi, String phoneNum) {
      // The number loses any "+86" prefix, gains a fixed prefix and a trailing F, and is then
      // split into character pairs.
      phoneNum = "80198" + "6" + phoneNum.replace("+86", "") + "F";
      int len = phoneNum.length() / 2;
      String pnumber = "";

      String[] acmd;
      // Swaps the two characters of each pair. Example: "13800000000" becomes
      // "80198613800000000F", then "089168310800000000F0". With an odd total length the last
      // character is dropped.
      for(int ccmd = 0; ccmd < len; ++ccmd) {
         pnumber = pnumber + phoneNum.substring(1, 2) + phoneNum.substring(0, 1);
         phoneNum = phoneNum.substring(2);
      }

      // Entries are separated by "!" and the first split element is empty, so the loop starts at
      // 1. Each entry has the form command,S,,expected.
      acmd = ("!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + pnumber + "FFFFFFFFFFFF,S,,9000").split("!");

      int ci;
      byte[] request;
      for(len = 1; len < acmd.length; ++len) {
         String scriptLine = acmd[len];
         // The ",," separator divides the command part from the expected reply; an entry without
         // it aborts the write.
         ci = scriptLine.indexOf(",,");
         if(-1 == ci) {
            Log.d("", "写卡脚本格式解析返回字符错误！");
            this.disconnect();
            return false;
         }

         String expected = scriptLine.substring(ci + 2).trim();
         String commandPart = scriptLine.substring(0, ci);
         // Only the hex before the first comma is sent; the flag after it is not read.
         int commaIndex = commandPart.indexOf(",");
         if(-1 == commaIndex) {
            Log.d("", "写卡脚本格式解析脚本命令错误！");
            this.disconnect();
            return false;
         }

         String commandHex = commandPart.substring(0, commaIndex);
         byte[] bsendzhiling = new byte[commandHex.length() / 2];
         int bytePos = 0;

         // The command hex must have an even length, or substring runs past the end and throws.
         for(int i = 0; i < commandHex.length(); i += 2) {
            ci = Integer.parseInt(commandHex.substring(i, i + 2), 16);
            bsendzhiling[bytePos] = (byte)ci;
            ++bytePos;
         }

         DeviceLog.log("SENTER.DEVICE_LOG", "bsendzhiling:" + android_serialport_api.b.b(bsendzhiling));
         request = SenterPacketHelper.buildRequest(bsendzhiling);
         this.returnCode = 248;
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(request);
         }

         if(this.returnCode == 248) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return false;
         }

         byte[] bReturn = SenterPacketHelper.readResponse(this.connection);
         if(SenterPacketHelper.isNoCardResponse(bReturn)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return false;
         }

         String ret = "";

         for(int i = 2; i < bReturn.length; ++i) {
            String hStr = String.format("%02x", bReturn[i]);
            ret = ret + hStr;
         }

         // "9FXX" requires only that the reply start with 9F; any other value must equal the whole
         // reply hex. toUpperCase is needed because %02x yields lowercase.
         if(!"9FXX".equals(expected)) {
            String[] ssv = ret.split(" ");
            String sv = "";

            for(int i = 0; i < ssv.length; ++i) {
               sv = (sv + ssv[i]).trim();
            }

            if(!sv.equals(expected)) {
               this.disconnect();
               return false;
            }
         } else if(!"9F".equals(ret.substring(0, 2).toUpperCase())) {
            this.disconnect();
            return false;
         }
      }

      // "809" plus the IMSI must have an even length, so IMSIs of odd length such as 15 digits
      // fit. Example: "809123456789012345" becomes "081932547698103254".
      String imsiStr = "809" + imsi;
      String swapped = "";

      // Swap the two digits of every pair.
      for(ci = 0; ci < imsiStr.length(); ci += 2) {
         String pair = imsiStr.substring(ci, ci + 2);
         String p1 = pair.substring(0, 1);
         String p2 = pair.substring(1, 2);
         swapped = swapped + p2;
         swapped = swapped + p1;
      }

      // The swapped block is sent twice after the fixed header.
      String imsiCmd = "A0F4000012" + swapped + swapped;
      DeviceLog.log("SENTER.DEVICE_LOG", "IMSI String:" + imsiCmd);
      byte[] imsiBytes = new byte[imsiCmd.length() / 2];
      int pos = 0;

      for(int idx = 0; idx < imsiCmd.length(); idx += 2) {
         int ci1 = Integer.parseInt(imsiCmd.substring(idx, idx + 2), 16);
         imsiBytes[pos] = (byte)ci1;
         ++pos;
      }

      DeviceLog.log("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + android_serialport_api.b.b(imsiBytes));
      request = SenterPacketHelper.buildRequest(imsiBytes);
      this.returnCode = 248;
      if(this.connection != null) {
         this.returnCode = this.connection.sendCommand(request);
      }

      if(this.returnCode == 248) {
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         this.disconnect();
         return false;
      } else {
         byte[] bReturn = SenterPacketHelper.readResponse(this.connection);
         if(SenterPacketHelper.isNoCardResponse(bReturn)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return false;
         } else {
            String ret = "";

            for(int i = 2; i < bReturn.length; ++i) {
               String hStr = String.format("%02x", bReturn[i]);
               ret = ret + hStr;
            }

            // Only an exact "9000" after the two skipped bytes counts as a successful write.
            if(!ret.equals("9000")) {
               this.disconnect();
               return false;
            } else {
               this.disconnect();
               return true;
            }
         }
      }
   }

   /**
    * Polls every 250 ms. It returns state as text at once when state is 1, 2 or -1. After 200
    * polls, about 50 seconds, it posts 10002 and returns "3". Once finished is set, any state
    * other than 0 or 5 is returned as text; otherwise card is serialized to JSON. A JSONException
    * returns "4".
    */
   public final String waitForResult() {
      int i = 0;

      while(!this.finished) {
         SystemClock.sleep(250L);
         if(this.state == 1 || this.state == 2 || this.state == -1) {
            DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.state));
            return String.format("%d", this.state);
         }

         ++i;
         if(i > 200) {
            DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时 > 200", new Object[0]));
            messageHandler.sendEmptyMessage(10002);
            return String.format("%d", 3);
         }
      }

      DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.state);
      if(this.state != 0 && this.state != 5) {
         DeviceLog.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.state));
         messageHandler.sendEmptyMessage(10002);
         return String.format("%d", this.state);
      } else {
         JSONObject object = new JSONObject();

         try {
            // Byte arrays are written as JSON arrays of signed numbers. originalBytes and picwlt
            // may be null and then become empty arrays; avatar is read without that test.
            object.put("address", this.card.address);
            JSONArray data = new JSONArray();

            int count;
            count = this.card.avatar.length;
            for(i = 0; i < count; ++i) {
               data.put(this.card.avatar[i]);
            }

            object.put("avatar", data);
            object.put("birth", this.card.birth);
            object.put("cardNo", this.card.cardNo);
            object.put("dn", this.card.dn);
            object.put("ethnicity", this.card.ethnicity);
            object.put("name", this.card.name);
            object.put("period", this.card.period);
            object.put("SAMID", this.card.SAMID);
            object.put("sex", this.card.sex);
            object.put("authority", this.card.authority);
            JSONArray bytes = new JSONArray();
            if(this.card.originalBytes != null) {
               count = this.card.originalBytes.length;

               for(i = 0; i < count; ++i) {
                  bytes.put(this.card.originalBytes[i]);
               }
            }

            object.put("originalBytes", bytes);
            object.put("originalString", this.card.originalString);
            object.put("checkcode", this.card.checkcode);
            object.put("Uuid", this.card.Uuid);
            object.put("TimeTag", this.card.TimeTag);
            object.put("SignStr", this.card.SignStr);
            bytes = new JSONArray();
            if(this.card.picwlt != null) {
               count = this.card.picwlt.length;

               for(i = 0; i < count; ++i) {
                  bytes.put(this.card.picwlt[i]);
               }
            }

            object.put("picwlt", bytes);
            this.jsonResult = object.toString();
            // The UI hears READ_CARD_SUCCESS for non-empty JSON; the same JSON is returned in both
            // cases.
            if(this.jsonResult != null && this.jsonResult.length() >= 2) {
               if(this.uiHandler != null) {
                  this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
               }
            } else if(this.uiHandler != null) {
               this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
            }

            return this.jsonResult;
         } catch (JSONException e) {
            DeviceLog.log("SENTER.STAGE_LOG", this.jsonResult);
            return "4";
         }
      }
   }

   public final void setPort(int port) {
	   this.port = port;
   }

   public final void setHost(String host) {
	   this.host = host;
   }

   /**
    * Returns the text after the first underscore, or after the first space if there is none. When
    * neither exists, index becomes -1 + 1 = 0 and the whole serial is returned. Example:
    * "ABC710_B1234" gives "B1234".
    */
   public final String getSerialNumber() {
      String ret = "";
      if(this.blueSerial.length() > 0) {
         int index = this.blueSerial.indexOf("_") + 1;
         if(index <= 0) {
            index = this.blueSerial.indexOf(" ") + 1;
         }

         if(index >= 0) {
            ret = this.blueSerial.substring(index, this.blueSerial.length());
         }
      }

      return ret;
   }

   public final void setKeyName(String keyName) {
      this.keyName = keyName;
   }

   /**
    * The input must be even-length hex. On a failed send or a no-card reply it returns null and
    * disconnects. On success it returns lowercase hex from byte 2 onward and keeps the link open.
    */
   public final String sendHex(String shex) {
      byte[] inData = new byte[shex.length() / 2];
      byte[] send = null;
      int j = 0;

      for(int i = 0; i < shex.length(); i += 2) {
         int k = Integer.parseInt(shex.substring(i, i + 2), 16);
         inData[j] = (byte)k;
         ++j;
      }

      send = SenterPacketHelper.buildRequest(inData);
      DeviceLog.log("SENTER.DEVICE_LOG", "send:" + android_serialport_api.b.b(send));
      this.returnCode = 248;
      if(this.connection != null) {
         this.returnCode = this.connection.sendCommand(send);
      }

      if(this.returnCode == 248) {
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         this.disconnect();
         return null;
      } else {
         byte[] bReturn = SenterPacketHelper.readResponse(this.connection);
         DeviceLog.log("SENTER.DEVICE_LOG", "get:" + android_serialport_api.b.b(bReturn));
         if(SenterPacketHelper.isNoCardResponse(bReturn)) {
            if(this.connection != null) {
               this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
            }

            this.disconnect();
            return null;
         } else {
            String ret = "";

            for(int idx = 2; idx < bReturn.length; ++idx) {
               String hStr = String.format("%02x", bReturn[idx]);
               ret = ret + hStr;
            }

            return ret;
         }
      }
   }

   /**
    * Does nothing and returns false until connectDevice has set a device. Otherwise it reports 128
    * or 129 with the device name and clears connection even when close failed, so later sends fall
    * back to 248.
    */
   public final boolean disconnect() {
	   boolean closed = false;
	   if(this.device != null) {
		   if(this.connection != null) {
			   closed = this.connection.close();
		   }

		   if(closed) {
			   DeviceLog.log("SENTER.DEVICE_LOG", "blue close成功");
			   if(this.uiHandler != null) {
				   this.uiHandler.obtainMessage(128, this.device.getName()).sendToTarget();
			   }
		   } else {
			   DeviceLog.log("SENTER.DEVICE_LOG", "blue close失败");
			   if(this.uiHandler != null) {
				   this.uiHandler.obtainMessage(129, this.device.getName()).sendToTarget();
			   }
		   }

		   this.connection = null;
	   }

	   return closed;
   }

   public final int getPort() {
	   return this.port;
   }

   public final String getHost() {
	   return this.host;
   }

   /**
    * Sends a fixed frame and returns true as soon as the send succeeds. The reply is only logged,
    * not checked.
    */
   public final boolean checkDevice() {
      byte[] command = new byte[]{(byte)18, (byte)0, (byte)-86, (byte)-86, (byte)-86, (byte)-106, (byte)105, (byte)0, (byte)11, (byte)6, (byte)0, (byte)-1, (byte)-14, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      this.returnCode = 248;
      if(this.connection != null) {
         this.returnCode = this.connection.sendCommand(command);
      }

      if(this.returnCode == 248) {
         if(this.connection != null) {
            this.returnCode = this.connection.sendCommand(SenterPacketHelper.startPacketShort);
         }

         this.disconnect();
         return false;
      } else {
         byte[] bReturn = SenterPacketHelper.readResponse(this.connection);
         DeviceLog.log("SENTER.DEVICE_LOG", "get:" + android_serialport_api.b.b(bReturn));
         return true;
      }
   }

   /**
    * Runs on this thread before its loop starts, so the CardEventHandler handles messages on the
    * background thread and replaces the static handler.
    */
   @Override
   protected final void onLooperPrepared() {
	   super.onLooperPrepared();
	   messageHandler = new CardEventHandler(this, this.getLooper());
   }
}
