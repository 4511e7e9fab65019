/*
 * Robolectric tests of the ID card paths: choosing and pairing a Bluetooth reader, reading a card
 * through it for staff review or registration, typing a number for self-registration, and reading
 * the handheld's built-in reader. setUp grants phone, camera and location permissions, sets the
 * device id, enables the Bluetooth adapter and starts AppRun. cardReader runs the reader's side of
 * the link on a thread kept in device, answering length-prefixed requests from four files built
 * from card and PHOTO; readerScreen stores the chosen reader in MG before the module click. Each
 * card read ends in faceCheckStartsFor, which finds the started face screen and checks the number
 * and Land_ID handed to it.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading ID cards: choosing the Bluetooth reader, staff review with it, and the card step of
 * 身份证认证 / 登记 on the phone, with the Bluetooth reader and on the HS550 handheld. The reader's
 * side of the Bluetooth link is played here through Robolectric's Bluetooth socket; the reader
 * waits in real time, so SystemClock.sleep sleeps for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = IdCardTest.RealSleep.class)
public class IdCardTest {
    /**
     * Two account numbers and the reader's Bluetooth address shared by the tests.
     */
    static final String ZHANG_ID = "141002195803151230", SUN_ID = "141031195208083415", MAC = "00:15:83:0C:BF:EB";
    AppRun run;
    /**
     * The simulated reader thread of the current test, or null when the test starts none; tearDown
     * interrupts it.
     */
    Thread device;

    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared, so the caller can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("864100000000017");
        // An enabled adapter lets the app search for, pair with and connect to the reader.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        run = new AppRun(0);
        run.start();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.interrupt();
        }
        run.stop();
    }

    @Test
    public void staffChooseAndPairTheirReader() {
        staffLogin();
        // Location is denied first so the screen has to ask; granting it and then replaying
        // onRequestPermissionsResult with request code 1 stands for the user's approval.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        My_Button.Button_Click(16, "蓝牙阅读设备");
        Activity a = run.startNext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the user allows it
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Pairing before any reader has been chosen is refused with a toast.
        a.findViewById(R.id.sfz_br_button).performClick();
        assertEquals("请先选择设备", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.button_search).performClick();
        assertEquals("正在搜索设备...", ((Button) a.findViewById(R.id.button_search)).getText().toString());
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(found).setName("ST-READER");
        // The found broadcast adds the named device to the radio group; choosing its first entry
        // stores the address and a "name\naddress\n" string in MG.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        AppRun.idle(200);
        ((RadioGroup) a.findViewById(R.id.radioGroup_sfz_br)).getChildAt(0).performClick();
        assertTrue(Activity_Main.MG.get_BR());
        assertEquals(MAC, Activity_Main.MG.BR_Address);
        assertEquals("ST-READER\n" + MAC + "\n", Activity_Main.MG.BR_str);

        a.findViewById(R.id.sfz_br_button).performClick();
        // Once the bond state broadcast reports bonded, the screen toasts success and finishes.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        AppRun.idle(200);
        assertEquals("配对成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void staffReviewReadsTheCardAndStartsItsFaceCheck() throws Exception {
        staffLogin();
        Activity a = readerScreen(12, "工作人员审核", card("张三", ZHANG_ID));
        // The reader screen shows the reader string stored in MG.
        assertEquals("ST-READER\n" + MAC + "\n", text(a, R.id.textView_br_str));
        a.findViewById(R.id.button2_scj_dq).performClick();
        waitFor(a::isFinishing);
        String shown = text(a, R.id.textView39);
        // Each field line must appear in the shown text; on this screen the birth date is written
        // with spaces, unlike the handheld screen below.
        for (String line : new String[] {"姓名:张三", "性别:男", "民族:汉", "出生:1958 年 03 月 15 日", "住址:山西省临汾市尧都区解放路1号",
                "身份证号码:" + ZHANG_ID, "签发机关:临汾市公安局", "有效期:2015.01.01-2035.01.01"}) {
            assertTrue(shown, shown.contains(line));
        }
        // The app decodes the 1024-byte PHOTO file into a bitmap 102 pixels wide.
        assertEquals(102, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView12)).getDrawable()).getBitmap().getWidth());
        // Staff review hands the number to the face screen with Land_ID 0.
        faceCheckStartsFor(ZHANG_ID, 0);
    }

    @Test
    public void readingNeedsAConnectedReaderAndACard() throws Exception {
        staffLogin();
        Activity a = readerScreen(12, "工作人员审核", null);
        // Closing a socket made to the reader's address before the read leaves the app reporting
        // that no reader is connected.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        a.findViewById(R.id.button2_scj_dq).performClick();
        assertEquals("请确认蓝牙设备已经连接，再读卡!", ShadowToast.getTextOfLatestToast());

        // Shadow sockets are reset and the old reader thread stopped; a new reader with no card
        // replaces it, and 3 s pass before the next read.
        ShadowBluetoothDevice.reset();
        device.interrupt();
        device = cardReader(null);
        AppRun.idle(3000);
        a.findViewById(R.id.button2_scj_dq).performClick();
        // With every file empty the read fails with the place-card toast and the screen stays
        // open.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取身份证信息失败"));
        assertEquals("获取身份证信息失败,读卡失败,请放卡!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void selfRegistrationOnThePhoneTakesTheTypedNumber() {
        run.login(SUN_ID, "777777");
        My_Button.Button_Click(14, "自助登记");
        Activity a = run.startNext();
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(SUN_ID.substring(0, 17) + "0");
        // The number with its last character changed to 0 fails the ID check digit, so it is
        // refused locally and the screen stays open.
        form.getChildAt(2).performClick();
        assertEquals("身份证无效,不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) form.getChildAt(1)).setText(SUN_ID);
        form.getChildAt(2).performClick();
        assertTrue(a.isFinishing());
        // Self-registration on the phone hands the typed number on with Land_ID 31.
        faceCheckStartsFor(SUN_ID, 31);
    }

    @Test
    public void staffRegistrationReadsTheCardWithTheReader() throws Exception {
        staffLogin();
        Activity a = readerScreen(11, "工作人员登记", card("张三", ZHANG_ID));
        // With a reader chosen, staff registration opens the Bluetooth reader screen.
        assertTrue(a instanceof Activity_sfzrz_BR);
        a.findViewById(R.id.button2_scj_dq).performClick();
        waitFor(a::isFinishing);
        faceCheckStartsFor(ZHANG_ID, 31);
    }

    @Test
    public void idCardCheckOnTheHandheldReadsItsBuiltInReader() throws Exception {
        // Setting the model makes the app use the handheld's built-in reader instead of Bluetooth.
        ShadowBuild.setModel("HS550");
        run.login(SUN_ID, "777777");
        My_Button.Button_Click(15, "身份证认证");
        Activity a = run.startNext();
        a.findViewById(R.id.button2_scj_dq).performClick();
        // Without a card file the first read fails, shown both on the screen and in a toast.
        waitFor(() -> "读卡失败,请放卡!".equals(text(a, R.id.textView38)));
        assertEquals("获取身份证信息失败,读卡失败,请放卡!", ShadowToast.getTextOfLatestToast());

        File card = File.createTempFile("card", ".bin");
        card.deleteOnExit();
        Files.write(card.toPath(), join(card("孙七", SUN_ID), PHOTO));
        // The idcard.card property points the built-in reader at a file holding the text block
        // followed by the photo; it is cleared in finally so later tests do not see it.
        System.setProperty("idcard.card", card.getPath());
        try {
            a.findViewById(R.id.button2_scj_dq).performClick();
            waitFor(a::isFinishing);
        } finally {
            System.clearProperty("idcard.card");
        }
        String shown = text(a, R.id.textView39);
        assertTrue(shown, shown.contains("姓名:孙七\n性别:男\n民族:汉\n出生:1952年08月08日\n住址:山西省临汾市尧都区解放路1号\n身份证号码:"
                + SUN_ID + "\n签发机关:临汾市公安局\n有效期:2015.01.01-2035.01.01"));
        // On the handheld the same 1024-byte photo decodes to a bitmap 126 pixels high.
        assertEquals(126, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView12)).getDrawable()).getBitmap().getHeight());
        // The handheld card check hands the number on with Land_ID 32.
        faceCheckStartsFor(SUN_ID, 32);
    }

    /** Signs a member of staff in through the login screen (the phone's registration code is theirs). */
    void staffLogin() {
        // Nobody is signed in yet, so the header opens the login screen; the staff box is ticked
        // before the name and password.
        run.main.get().findViewById(R.id.imageButton_home_head).performClick();
        Activity login = run.startNext();
        ((CheckBox) login.findViewById(R.id.checkBox_csi)).setChecked(true);
        ((EditText) login.findViewById(R.id.editText)).setText("gzry01");
        ((EditText) login.findViewById(R.id.editText2)).setText("888888");
        login.findViewById(R.id.button_login).performClick();
        waitFor(login::isFinishing);
        AppRun.idle(300);
    }

    /** With the reader chosen and its card on it (null: none), opens the module's reader screen. */
    Activity readerScreen(int id, String label, byte[] text) throws IOException {
        // Stored as if chosen on the reader screen, in the same "name\naddress\n" form that screen
        // writes.
        Activity_Main.MG.BR_Address = MAC;
        Activity_Main.MG.BR_str = "ST-READER\n" + MAC + "\n";
        device = cardReader(text);
        My_Button.Button_Click(id, label);
        return run.startNext();
    }

    /** The switch to the face check for this number: its toast, the number and Land_ID it is given, the screen started. */
    static void faceCheckStartsFor(String id, int landId) {
        waitFor(() -> {
            // Drains every started intent until one for Face_Activity, since other screens may
            // start first; intents without a component are skipped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(Face_Activity.class.getName())) {
                    return true;
                }
            }
            return false;
        });
        // showedToast looks through all toasts shown, not only the latest.
        assertTrue(ShadowToast.showedToast("身份证号码:" + id));
        assertEquals(id, Face_Activity.Login_name_temporary);
        assertEquals(landId, Face_Activity.Land_ID);
    }

    /**
     * The photo file: byte i is i * 7 kept to its low 8 bits, e.g. index 40 gives 280, stored as
     * 24.
     */
    public static final byte[] PHOTO = new byte[1024];

    static {
        for (int i = 0; i < PHOTO.length; i++) {
            PHOTO[i] = (byte) (i * 7);
        }
    }

    /** A card's text block: name, sex 1, nation 01, birth, address, number, authority, validity, padded UTF-16LE. */
    public static byte[] card(String name, String id) {
        // Fixed-width fields: name padded to 15, sex 1, nation 01, birth from id digits 6 to 13
        // (e.g. 19580315), address padded to 35, the 18-digit id, authority padded to 15, then 16
        // digits of validity: 110 characters in all, padded to 128 and encoded as 256 bytes, the
        // size of the second file.
        String text = String.format("%-15s101%s%-35s%s%-15s2015010120350101", name, id.substring(6, 14), "山西省临汾市尧都区解放路1号",
                id, "临汾市公安局");
        return String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * The reader on the other end of the Bluetooth link: answers the model query and the reads of
     * the card's four files (320, 256, 1024, 1024 bytes), one frame (LE16 length first) a request;
     * without a card the files come back empty.
     */
    static Thread cardReader(byte[] text) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The sink yields what the app writes to the socket; the feeder supplies what the app
        // reads from it.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        // Without a card the four files are empty; with one they are 320 zero bytes, the 256-byte
        // text, PHOTO and 1024 zero bytes.
        byte[][] files = text == null ? new byte[4][0] : new byte[][] {new byte[320], text, PHOTO, new byte[1024]};
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // The little-endian length counts its own two bytes, so bytes 0E 00 mean 14
                    // and a 12-byte body follows.
                    byte[] length = in.readNBytes(2);
                    byte[] req = in.readNBytes((length[0] & 0xFF | (length[1] & 0xFF) << 8) - 2);
                    byte[] reply = null;
                    // A 12-byte request with 3 at byte 7 is the model query, answered with the
                    // reader's model string.
                    if (req.length == 12 && req[7] == 3) {
                        reply = "ST-BT-READER_0001".getBytes(StandardCharsets.US_ASCII);
                    } else if (req[0] == 0 && req[1] == (byte) 0xA4) {
                        reply = files[req[6] == 0x21 ? 3 : req[6] - 0x11];
                    }
                    if (reply != null) {
                        // The reply length plus 2 goes low byte first: 1024 + 2 = 1026 is sent as
                        // 02 04.
                        out.write(join(new byte[] {(byte) (reply.length + 2), (byte) (reply.length + 2 >> 8)}, reply));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the test is over
            }
        });
        // A daemon thread cannot keep the test JVM alive if its blocking read never ends.
        t.setDaemon(true);
        t.start();
        return t;
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] ab = new byte[a.length + b.length];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) {
        // Checks once before idling, then polls up to 150 rounds of 100 ms, about 15 s, and fails
        // the test if the condition never held.
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 150 && !ok; i++) {
            AppRun.idle(100);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }
}
