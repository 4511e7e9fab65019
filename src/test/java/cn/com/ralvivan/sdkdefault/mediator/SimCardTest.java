/*
 * Drives three reader classes, BluetoothReader, OCardRead and SerialCardRead, against one
 * simulated card that setUp places in ReaderDevice.sim, and checks the result in the card's file
 * bytes through SimCard.digits. The Bluetooth link is a Robolectric socket and the serial link is
 * a python3 pseudo-terminal; ReaderDevice.serve attaches the simulated reader to each link's
 * stream pair, with the reader's incoming data first and its outgoing data second. The USB link
 * comes from the ReaderDevice.Usb shadow named in @Config.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralvivan.mediator.BluetoothReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader SDK's SIM card functions on its three links: the ICCID read and the IMSI and SMS
 * centre number write, with the card played by SimCard in ReaderDevice. Every call ends by closing
 * its link, so each is opened again before the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderDevice.Usb.class)
public class SimCardTest {
    /**
     * ICCID has 20 digits, which SimCard packs into 10 BCD bytes of file 2FE2; readSimICCID must
     * return the same 20 characters.
     */
    static final String ICCID = "89860117851234567890", IMSI = "460001234567890", PHONE = "13800138000", MAC = "00:15:83:0C:BF:EB";
    // Opens a pseudo-terminal in raw mode, prints its device and relays between it and stdin/stdout.
    static final String PTY = "import os, pty, select, tty\n"
            + "master, slave = pty.openpty()\n"
            + "tty.setraw(slave)\n"
            + "print(os.ttyname(slave), flush=True)\n"
            + "while True:\n"
            + "    ready = select.select([master, 0], [], [])[0]\n"
            + "    if master in ready:\n"
            + "        os.write(1, os.read(master, 4096))\n"
            + "    if 0 in ready:\n"
            + "        data = os.read(0, 4096)\n"
            + "        if not data:\n"
            + "            break\n"
            + "        os.write(master, data)\n";
    final Handler handler = new Handler(Looper.getMainLooper());
    final Application app = RuntimeEnvironment.getApplication();
    SimCard sim;

    @Before
    public void setUp() {
        // The field and ReaderDevice.sim hold one instance, so assertions see exactly what the
        // reader wrote. A new card for each test also clears the locked flag and any earlier
        // writes.
        sim = ReaderDevice.sim = new SimCard(ICCID);
    }

    @Test
    public void bluetoothReaderReadsTheIccidAndWritesTheCard() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothReader reader = new BluetoothReader(handler, app);
        // bluetooth() makes a new socket that is already served and returns the MAC address to
        // register.
        assertTrue(reader.registerBlueCard(bluetooth()));
        assertTrue(reader.SimInit());
        byte[] iccid = new byte[20];
        // A return of 0 is the success result here; a 20-byte buffer holds one ASCII digit per
        // byte.
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals(ICCID, new String(iccid));

        assertTrue(reader.registerBlueCard(bluetooth()));
        // The number is given with "+86" here and without it in the other tests, yet assertWritten
        // expects the same record, so the written SMS parameters do not depend on the prefix.
        assertTrue(reader.writeSimCard(IMSI, "+86" + PHONE));
        assertWritten();
    }

    @Test
    public void usbReaderReadsTheIccidAndWritesTheCard() {
        ReaderDevice.Usb.attach();
        OCardRead reader = new OCardRead(handler, app);
        assertTrue(reader.registerOTGCard());
        byte[] iccid = new byte[20];
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals(ICCID, new String(iccid));

        assertTrue(reader.registerOTGCard());
        // TransmitCard answers in lowercase hex; SELECT on the card always answers 9F 16. The path
        // runs 3F00, 7F10, 6F3C.
        assertEquals("9f16", reader.TransmitCard("A0A40000023F00"));
        // a message record: a command longer than one packet
        assertEquals("9f16", reader.TransmitCard("A0A40000027F10"));
        assertEquals("9f16", reader.TransmitCard("A0A40000026F3C"));
        // Header A0 DC 01 04 B0 carries 0xB0 = 176 data bytes: 01 then 175 FF. SimCard copies them
        // to offset (P1 - 1) * 176 = 0.
        assertEquals("9000", reader.TransmitCard("A0DC0104B001" + "FF".repeat(175)));
        // The record's first byte 0x01 reads low nibble first, giving "10".
        assertEquals("10", sim.digits(0x6F3C, 0, 1));
        assertTrue(reader.writeSimCard(IMSI, PHONE));
        assertWritten();
        assertTrue(reader.registerOTGCard());
        // Once the card has been written, readSimICCID returns 1 rather than 0.
        assertEquals("a written card", 1, reader.readSimICCID(iccid));
    }

    @Test
    public void serialModuleReadsTheIccidAndWritesTheCard() throws Exception {
        // The script's first output line is the slave device name; everything after it is relayed
        // data.
        Process pty = new ProcessBuilder("python3", "-c", PTY).start();
        try {
            String device = line(pty.getInputStream());
            // serve takes the same stdout only after line() has used up the device name, so the
            // simulated reader sees only the relayed bytes.
            ReaderDevice.serve(pty.getInputStream(), pty.getOutputStream());
            SerialCardRead module = new SerialCardRead();
            assertTrue(module.Open(device));
            byte[] iccid = new byte[20];
            assertEquals(0, module.readSimICCID(iccid));
            assertEquals(ICCID, new String(iccid));

            assertTrue(module.Open(device));
            assertTrue(module.writeSimCard(IMSI, PHONE));
            assertWritten();
            module.Close();
        } finally {
            // Destroying the process ends the relay loop even when an assertion fails.
            pty.destroy();
        }
    }

    @Test
    public void aLockedCardRefusesTheWrite() {
        // With locked set, both UPDATE RECORD and the reader's IMSI write answer 98 04 and leave
        // the files unchanged.
        sim.locked = true;
        ReaderDevice.Usb.attach();
        OCardRead reader = new OCardRead(handler, app);
        assertTrue(reader.registerOTGCard());
        assertFalse(reader.writeSimCard(IMSI, PHONE));
        // 9 unwritten bytes of FF read as 18 F digits.
        assertEquals("FFFFFFFFFFFFFFFFFF", sim.digits(0x6F07, 0, 9));
    }

    void assertWritten() {
        // 9 bytes give 18 digits: "809" plus the 15-digit IMSI. The first byte reads as "80"
        // because digits puts the low nibble first.
        assertEquals("809" + IMSI, sim.digits(0x6F07, 0, 9));
        // Bytes 25 to 33 give 18 digits: "801986" (6), the 11-digit phone and a padding F.
        assertEquals("801986" + PHONE + "F", sim.digits(0x6F42, 25, 34));
    }

    /** The reader on the other end of a new Bluetooth link; its address. */
    static String bluetooth() throws IOException {
        // Resetting the shadow devices makes getRemoteDevice hand out a new socket for each link
        // rather than the one that was already closed.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The output sink yields what the reader writes to the socket, and the input feeder
        // supplies what it reads back.
        ReaderDevice.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return MAC;
    }

    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reading stops at a newline, at end of stream (-1) or at a zero byte, because the test is
        // > 0.
        for (int c; (c = in.read()) > 0 && c != '\n'; ) {
            line.append((char) c);
        }
        return line.toString();
    }
}
