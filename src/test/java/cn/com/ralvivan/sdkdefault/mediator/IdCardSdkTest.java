/*
 * Drives the reader SDK the way an app would, over USB OTG through OCardRead and over the phone's
 * NFC through NfcDeviceThread, with ReaderDevice's shadows answering as the card. Each test first
 * reads with no card loaded and expects a failure code ("1" over OTG, "2" over NFC). It then loads
 * a card whose first text read comes back empty once and checks the parsed JSON with assertCard.
 * The SDK's progress messages reach a main-looper handler, so they are only seen after the main
 * looper is idled. Native graphics mode lets BitmapFactory decode the photo for real.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.NfcDeviceThread;

import com.daldevik.Activity.IdCardTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader SDK's other two ways to an ID card, as a caller uses them: the USB (OTG) reader and the
 * card on the phone's NFC, with the card's side played by ReaderDevice. Waits are real (the SDK's
 * threads poll with SystemClock.sleep).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {IdCardTest.RealSleep.class, ReaderDevice.Usb.class, ReaderDevice.Nfc.class})
public class IdCardSdkTest {
    // The card number carries the birth date 19580315, which assertCard expects as "1958 年 03 月 15
    // 日".
    static final String ID = "141002195803151230";
    final List<Integer> progress = new ArrayList<>();
    // Records each message's what in arrival order; messages land only when the test idles the
    // main looper.
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progress.add(msg.what);
        }
    };
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants phone-state permission and sets a fixed device id on Robolectric's telephony
        // service before any SDK object is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("864100000000017");
        // ReaderDevice keeps its state in statics, so each test starts with no card and no lost
        // read.
        ReaderDevice.files = null;
        ReaderDevice.lose = -1;
    }

    @Test
    public void otgReaderReadsTheCardPutOnIt() throws Exception {
        ReaderDevice.Usb.attach();
        OCardRead reader = new OCardRead(handler, app);
        assertTrue(reader.registerOTGCard());
        // With no card the synchronous read returns "1". The 3-second wait gives the SDK's
        // threads, which sleep for real, time to post their messages before the looper is idled.
        assertEquals("1", reader.readCard_Sync());
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // Requiring exactly one READ_CARD_FAILED checks that the failure is not reported again on
        // each poll.
        assertEquals("the failure is told once", 1, Collections.frequency(progress, ConsantHelper.READ_CARD_FAILED));

        // The four files go in the order ReaderDevice selects them, and only the text and photo
        // carry data; lose = 1 makes the first read after selecting file 1 come back empty.
        ReaderDevice.files = new byte[][] {new byte[320], IdCardTest.card("张三", ID), IdCardTest.PHOTO, new byte[1024]};
        ReaderDevice.lose = 1; // the text's first piece comes back empty and is read again
        assertTrue(reader.registerOTGCard());
        assertCard(reader.readCard_Sync());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.toString(), progress.contains(ConsantHelper.READ_CARD_START) && progress.contains(ConsantHelper.READ_CARD_SUCCESS) && progress.contains(ConsantHelper.READ_PHOTO_SUCESS));
    }

    @Test
    public void otgReaderWithoutPermissionAsksForIt() {
        ReaderDevice.Usb.attach();
        UsbManager manager = app.getSystemService(UsbManager.class);
        // Takes the app's permission for the one attached reader away, so registerOTGCard has to
        // fail and ask for it.
        shadowOf(manager).revokePermission(manager.getDeviceList().values().iterator().next(), app.getPackageName());
        assertFalse(new OCardRead(handler, app).registerOTGCard());
        // FLAG_NO_CREATE returns an existing PendingIntent or null, so a non-null result proves
        // registerOTGCard created this broadcast for this package.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue("an immutable request to this app", asked != null && shadowOf(asked).isImmutable());
    }

    @Test
    public void nfcReadsTheCardOnThePhone() throws Exception {
        // Both the NFC hardware flag and the system feature are set, and the adapter is enabled,
        // so enableNfc can succeed.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        NfcDeviceThread nfc = new NfcDeviceThread(handler, activity);
        assertTrue(nfc.enableNfc());
        // The adapter must be enabled for this very activity.
        assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        // This ISO-DEP mock tag is answered by ReaderDevice.Nfc, which shadows IsoDep.transceive.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        assertTrue(NfcDeviceThread.isNfcIntent(tagIntent));
        // With no files the shadow throws TagLostException, and readCard reports "2".
        assertEquals("2", nfc.readCard(tagIntent));

        ReaderDevice.files = new byte[][] {new byte[320], IdCardTest.card("张三", ID), IdCardTest.PHOTO, new byte[1024]};
        ReaderDevice.lose = 1;
        assertCard(nfc.readCard(tagIntent));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.toString(), progress.contains(ConsantHelper.READ_CARD_SUCCESS) && progress.contains(ConsantHelper.READ_PHOTO_SUCESS));
    }

    static void assertCard(String result) throws Exception {
        JSONObject card = new JSONObject(result);
        assertEquals("张三", card.getString("name").trim());
        assertEquals("男", card.getString("sex"));
        assertEquals("汉", card.getString("ethnicity"));
        // These paths format the birth date with spaces around the unit characters, and the period
        // as start and end dates in dotted form joined by a dash.
        assertEquals("1958 年 03 月 15 日", card.getString("birth"));
        assertEquals("山西省临汾市尧都区解放路1号", card.getString("address").trim());
        assertEquals(ID, card.getString("cardNo"));
        assertEquals("临汾市公安局", card.getString("authority").trim());
        assertEquals("2015.01.01-2035.01.01", card.getString("period"));
        JSONArray avatar = card.getJSONArray("avatar");
        // Turns the JSON array of ints back into bytes; a decoded width of 102 shows the photo was
        // decoded into a real image.
        byte[] png = new byte[avatar.length()];
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) avatar.getInt(i);
        }
        assertEquals(102, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }
}
