package cn.com.ralvivan.sdkdefault.mediator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A blank SIM card as the reader's slot sees it: GSM commands (class A0) on its files, the ICCID
 * (2FE2), the IMSI (6F07, unwritten: all FF), the SMS parameters (6F42, one 40-byte record) and the
 * messages (6F3C, one 176-byte record), each answered with its data and status word. A locked card refuses every write with 98 04.
 */
class SimCard {
    /**
     * Keyed by file id. The directories hold no data and are present only so they can be selected.
     */
    final Map<Integer, byte[]> files = new HashMap<>();
    boolean locked;
    /**
     * Stays 0 until the first successful SELECT; no file in the map has that id.
     */
    private int selected;

    SimCard(String iccid) {
        for (int df : new int[] {0x3F00, 0x7F10, 0x7F20, 0x7FF0}) {
            files.put(df, new byte[0]);
        }
        files.put(0x2FE2, bcd(iccid));
        files.put(0x6F07, filled(9));
        files.put(0x6F42, filled(40));
        files.put(0x6F3C, filled(176));
    }

    byte[] answer(byte[] apdu) {
        byte[] file = files.get(selected);
        // p is the offset from P1P2, big-endian, and n is the length from P3.
        int p = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, n = apdu[4] & 0xFF;
        switch (apdu[1]) {
            case (byte) 0xA4: // SELECT
                int id = (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
                if (!files.containsKey(id)) {
                    return new byte[] {(byte) 0x94, 0x04};
                }
                selected = id;
                // Every file found gets the same 9F 16, directories included.
                return new byte[] {(byte) 0x9F, 0x16};
            case (byte) 0xB0: // READ BINARY
                // Reading past the file's end pads the data with zeros.
                return status(Arrays.copyOfRange(file, p, p + n));
            case (byte) 0xC0: // GET RESPONSE
                // Answers with n zero bytes, not the file's header.
                return status(new byte[n]);
            case (byte) 0xDC: // UPDATE RECORD, absolute: record P1
            case (byte) 0xF4: // the reader's IMSI write: the IMSI twice
                // Checked before either kind of write, so a locked card keeps all its files.
                // Selects and reads still work.
                if (locked) {
                    return new byte[] {(byte) 0x98, 0x04};
                }
                if (apdu[1] == (byte) 0xF4) {
                    // Only the first 9 data bytes, the first copy, are stored; the rest of the
                    // command is ignored.
                    files.put(0x6F07, Arrays.copyOfRange(apdu, 5, 14));
                } else {
                    // Records are n bytes long and numbered from 1. For example, record 1 of 176
                    // bytes starts at offset 0 and record 2 at offset 176.
                    System.arraycopy(apdu, 5, file, (apdu[2] - 1) * n, n);
                }
                return status(new byte[0]);
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    /** A file's bytes as their digits, low nibble first (BCD as on the card). */
    String digits(int id, int from, int to) {
        StringBuilder digits = new StringBuilder();
        for (byte b : Arrays.copyOfRange(files.get(id), from, to)) {
            // Low nibble first: the byte 0x98 reads "89", and an unwritten 0xFF reads "FF".
            digits.append(String.format("%X%X", b & 0x0F, b >> 4 & 0x0F));
        }
        return digits.toString();
    }

    private static byte[] bcd(String digits) {
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            // Each pair of digits is stored swapped, so "89" becomes 0x98. A last unpaired digit
            // is dropped.
            bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i + 1, 2 * i + 2) + digits.charAt(2 * i), 16);
        }
        return bcd;
    }

    private static byte[] filled(int n) {
        byte[] file = new byte[n];
        // 0xFF throughout marks the file as unwritten.
        Arrays.fill(file, (byte) 0xFF);
        return file;
    }

    private static byte[] status(byte[] data) {
        return ReaderDevice.join(data, new byte[] {(byte) 0x90, 0x00});
    }
}
