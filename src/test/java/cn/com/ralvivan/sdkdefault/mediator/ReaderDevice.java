package cn.com.ralvivan.sdkdefault.mediator;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The card reader on the other end of the SDK's links, played by the tests: it answers each request
 * frame (LE16 length first) with one frame, or none, from the ID card on it (its four files, 320, 256,
 * 1024 and 1024 bytes; null: no card) and the SIM card in its slot. Over USB it is the device behind
 * Robolectric's UsbDeviceConnection, over Bluetooth and the serial port it serves a stream; on the
 * phone's NFC the ID card itself answers the APDUs.
 */
public class ReaderDevice {
    /**
     * Also the reader's USB serial number, returned both by the device's serial reader and by
     * getSerial.
     */
    static final String MODEL = "ST710BM_00000001";
    static byte[][] files;
    static SimCard sim;
    // The file whose first read after each select the card answers without data; -1: none.
    static int lose = -1;
    /**
     * Index into files of the last selected file. armed: the next read from offset 0 of it answers
     * with no data.
     */
    private static int selected;
    private static boolean armed;

    /** The ID card's answer to a file select or read, without its status word; null: not such a command. */
    static byte[] cardFile(byte[] apdu) {
        if (apdu[1] == (byte) 0xA4 && apdu.length >= 7) {
            // File byte 0x11, 0x12 or 0x13 selects index 0, 1 or 2, and 0x21 selects index 3.
            selected = apdu[6] == 0x21 ? 3 : apdu[6] - 0x11;
            // Set again on every select, so the lost read comes back each time that file is
            // selected.
            armed = selected == lose;
            // the long form names the file's size: the whole file comes back
            return apdu.length > 7 ? file(0, files == null ? 0 : files[selected].length) : new byte[0];
        }
        if (apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xB0) {
            // Only a read from offset 0 is dropped, and only once per select. Reads at other
            // offsets still get data.
            if (armed && apdu[2] == 0 && apdu[3] == 0) {
                armed = false;
                return new byte[0];
            }
            // The offset is P1P2, big-endian, and the length is Le, 0 to 255. For example, P1 01,
            // P2 00, Le F0 reads bytes 256 to 495. Past the file's end, copyOfRange pads with
            // zeros.
            return file((apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, apdu[4] & 0xFF);
        }
        return null;
    }

    private static byte[] file(int offset, int length) {
        // With no card, every answer is empty, whatever was asked.
        return files == null ? new byte[0] : Arrays.copyOfRange(files[selected], offset, offset + length);
    }

    /** The reply frame to one request frame, or null when the reader answers none (start and end frames). */
    static byte[] reply(byte[] frame) {
        byte[] data;
        // Byte 2 is the first byte after the frame length. 0xAA routes the frame to the SIM slot;
        // anything else is a card APDU starting at byte 2.
        if (frame[2] == (byte) 0xAA) {
            // A slot frame without these bytes, or one sent with no SIM in the slot, gets no
            // reply.
            if (frame[9] != 6 || frame[11] != (byte) 0xFF || sim == null) {
                return null;
            }
            // The SIM APDU runs from byte 12 up to, but not including, the frame's last byte.
            data = sim.answer(Arrays.copyOfRange(frame, 12, frame.length - 1));
        } else {
            data = cardFile(Arrays.copyOfRange(frame, 2, frame.length));
        }
        if (data == null) {
            return null;
        }
        byte[] reply = new byte[data.length + 2];
        // The length counts its own two bytes and is written low byte first. A 9-byte answer goes
        // out as 0B 00, 11 bytes in all.
        reply[0] = (byte) reply.length;
        reply[1] = (byte) (reply.length >> 8);
        System.arraycopy(data, 0, reply, 2, data.length);
        return reply;
    }

    /** Serves a stream link (Bluetooth, serial port) until it closes. */
    static Thread serve(InputStream requests, OutputStream replies) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // readNBytes returns fewer than 2 bytes only at the stream's end, and that
                    // ends the thread.
                    byte[] length = requests.readNBytes(2);
                    if (length.length < 2) {
                        return;
                    }
                    // n includes the two length bytes already read, so n - 2 bytes remain.
                    int n = length[0] & 0xFF | (length[1] & 0xFF) << 8;
                    byte[] reply = reply(join(length, requests.readNBytes(n - 2)));
                    if (reply != null) {
                        replies.write(reply);
                        replies.flush();
                    }
                }
            } catch (IOException e) {
                // the link is closed
            }
        });
        // The thread is a daemon, so one blocked on a read never keeps the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    /** The reader on USB: 64-byte packets out, its reply cut in 64-byte packets in; the model is its serial. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        /**
         * OUT transfers fill this queue and IN transfers drain it, possibly from different
         * threads.
         */
        private final Queue<byte[]> in = new ConcurrentLinkedQueue<>();

        /** Plugs the reader (VID/PID 2414/1539) in, with the app's permission. */
        static void attach() {
            UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 255, 0, 0);
            // Bulk IN endpoint 0x81 and bulk OUT endpoint 0x02, each with a 64-byte maximum
            // packet.
            usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
            UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
            configuration.setInterfaces(new Parcelable[] {usbInterface});
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 2414, 1539, 0, 0, 0, "reader", "reader", "1.0",
                    new UsbConfiguration[] {configuration}, MODEL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return MODEL;
                        }
                    });
            UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
            shadowOf(manager).addOrUpdateUsbDevice(device, true);
        }

        @Implementation
        protected String getSerial() {
            return MODEL;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // Each IN call returns one packet. An empty queue answers -1, like a failed
                // transfer.
                byte[] packet = in.poll();
                if (packet == null) {
                    return -1;
                }
                System.arraycopy(packet, 0, buffer, 0, 64);
                return 64;
            }
            // The transfer is read as one whole frame, sized by its own LE16 length rather than by
            // length. A frame longer than 64 bytes must therefore come in a single call.
            byte[] reply = reply(Arrays.copyOf(buffer, buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8));
            for (int at = 0; reply != null && at < reply.length; at += 64) {
                // The last packet is zero-padded to 64 bytes. For example, a 70-byte reply is
                // queued as 64 bytes, then 6 bytes followed by 58 zeros.
                in.add(Arrays.copyOfRange(reply, at, at + 64));
            }
            // The whole OUT transfer is reported as sent, even when no reply is queued.
            return length;
        }
    }

    /** The ID card on the phone's NFC: it answers the APDUs with its files and 90 00; without a card the tag is lost. */
    @Implements(IsoDep.class)
    public static class Nfc extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            // With no card on the phone, every exchange fails as a lost tag.
            if (files == null) {
                throw new TagLostException();
            }
            // Every answer ends with the status word 90 00.
            return join(cardFile(apdu), new byte[] {(byte) 0x90, 0x00});
        }
    }
}
