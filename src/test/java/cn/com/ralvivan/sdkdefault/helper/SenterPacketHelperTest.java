/*
 * Builds reader frames by hand to test SenterPacketHelper. A SAM frame holding a UTF-16LE text
 * block and a photo is wrapped in the decode service's packetised result frame. It must come back
 * byte for byte from extractPayload and parseDataBlocks, then parse into an IdentityCard. Other
 * tests check that a serial reply split across two reads is joined, and that a result frame cut
 * short gives null.
 */
package cn.com.ralvivan.sdkdefault.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android_serialport_api.SerialPort;
import android_serialport_api.b;
import cn.com.ralvivan.model.IdentityCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenterPacketHelperTest {

    // Text field padded with spaces to its width in characters, UTF-16LE.
    private static byte[] field(String text, int chars) {
        // Pads by character count, then encodes at two bytes per character; for example
        // field("01", 2) gives 4 bytes and field("张三", 15) gives 30.
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < chars) {
            padded.append(' ');
        }
        return padded.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] textBlock() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The widths add up to 15+1+2+8+35+18+15+8+8 = 110 characters, which is 220 bytes; the 36
        // zero bytes bring the block to 256.
        text.writeBytes(field("张三", 15));
        // The sex code 1 and ethnicity code 01 are what the test later expects as 男 and 汉.
        text.writeBytes(field("1", 1));
        text.writeBytes(field("01", 2));
        text.writeBytes(field("19900102", 8));
        text.writeBytes(field("北京市东城区景山前街4号", 35));
        text.writeBytes(field("11010119900102001X", 18));
        text.writeBytes(field("北京市公安局东城分局", 15));
        text.writeBytes(field("20150301", 8));
        text.writeBytes(field("20350301", 8));
        text.writeBytes(new byte[36]);
        return text.toByteArray();
    }

    // The result frame the decode service hands over: the card's SAM frame cut in 64-byte packets,
    // each behind one header byte, then the check-code trailer; all behind an 8-byte header.
    private static byte[] resultFrame(byte[] sam) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The frame is the SAM frame behind its own little-endian total length, two bytes more
        // than sam; the test's 1295-byte SAM frame gives 1297.
        byte[] frame = new byte[sam.length + 2];
        frame[0] = (byte) frame.length;
        frame[1] = (byte) (frame.length >> 8);
        System.arraycopy(sam, 0, frame, 2, sam.length);
        // Packets are numbered from 1, and copyOfRange pads the last one with zeros. For 1297
        // bytes that makes 21 packets of 65 bytes, the last holding 17 data bytes and 47 zeros.
        for (int at = 0, n = 1; at < frame.length; at += 64, n++) {
            payload.write(n);
            payload.writeBytes(Arrays.copyOfRange(frame, at, at + 64));
        }
        // The trailer is five 0xaa bytes followed by a 32-character check code; the first test
        // reads that code back just after the SAM frame.
        payload.writeBytes(new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa});
        payload.writeBytes("0123456789ABCDEF0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
        int n = payload.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds 0x01, three zeros, the payload length in little-endian and two zeros;
        // for the test frame n is 21 × 65 + 5 + 32 = 1402.
        out.writeBytes(new byte[]{0x01, 0x00, 0x00, 0x00, (byte) n, (byte) (n >> 8), 0x00, 0x00});
        out.writeBytes(payload.toByteArray());
        return out.toByteArray();
    }

    private static byte[] samFrame(byte[] text, byte[] photo) {
        ByteArrayOutputStream sam = new ByteArrayOutputStream();
        // len counts every byte after the two length bytes: the status bytes 00 00 90, the two
        // big-endian block lengths, both blocks and the check byte. With 256 and 1024 that is
        // 1288.
        int len = 3 + 4 + text.length + photo.length + 1;
        sam.writeBytes(new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, (byte) (len >> 8), (byte) len, 0x00, 0x00, (byte) 0x90,
                (byte) (text.length >> 8), (byte) text.length, (byte) (photo.length >> 8), (byte) photo.length});
        sam.writeBytes(text);
        sam.writeBytes(photo);
        byte check = 0;
        // The check is the XOR of every byte from the length field on, leaving out the five-byte
        // preamble aa aa aa 96 69.
        for (byte d : Arrays.copyOfRange(sam.toByteArray(), 5, sam.size())) {
            check ^= d;
        }
        sam.write(check);
        return sam.toByteArray();
    }

    @Test
    public void readerReplyIsParsedIntoIdentityFields() {
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            // Multiplying by 7 makes the bytes vary, so any misplaced photo data would change the
            // compared frame.
            photo[i] = (byte) (i * 7);
        }
        byte[] sam = samFrame(textBlock(), photo);

        byte[] data = SenterPacketHelper.parseDataBlocks(SenterPacketHelper.extractPayload(resultFrame(sam)));

        // data may run past the SAM frame, so only its first sam.length bytes are compared; the
        // check code must follow five bytes further on.
        assertArrayEquals(sam, Arrays.copyOf(data, sam.length));
        assertEquals("0123456789ABCDEF0123456789ABCDEF", new String(data, sam.length + 5, 32, StandardCharsets.US_ASCII));
        IdentityCard card = SenterPacketHelper.parseIdentityCard(data);
        // Name, address and signedBy keep their space padding, so they are trimmed before
        // comparing.
        assertEquals("张三", card.name.trim());
        assertEquals("男", card.sex);
        assertEquals("汉", card.ehtnic);
        assertEquals("19900102", card.birthday);
        assertEquals("北京市东城区景山前街4号", card.address.trim());
        assertEquals("11010119900102001X", card.number);
        assertEquals("北京市公安局东城分局", card.signedBy.trim());
        assertEquals("20150301", card.startDate);
        assertEquals("20350301", card.endDate);
    }

    @Test
    public void serialReplyInTwoReadsIsJoined() throws Exception {
        // The reply's first two bytes say it is 6 bytes long, but the first read brings only 3;
        // the helper must still return all 6 in order.
        byte[] reply = {0x06, 0x00, 0x12, 0x34, (byte) 0x90, 0x00};
        Queue<byte[]> reads = new ArrayDeque<>(List.of(Arrays.copyOf(reply, 3), Arrays.copyOfRange(reply, 3, 6)));
        // This override hands out one queued chunk and its length per read, and null with length 0
        // once the queue is empty.
        SerialPort port = new SerialPort(File.createTempFile("tty", null), 115200, 0) {
            @Override
            public b a(SerialPort p) {
                b read = new b();
                read.a = reads.poll();
                read.b = read.a == null ? 0 : read.a.length;
                return read;
            }
        };

        assertArrayEquals(reply, SenterPacketHelper.readSerialResponse(port));
    }

    @Test
    public void truncatedReplyIsRefused() {
        byte[] frame = resultFrame(samFrame(textBlock(), new byte[1024]));

        // Dropping the last 40 bytes leaves fewer bytes than the header's 1402 promises, and the
        // helper must refuse that with null rather than return a partial payload.
        assertNull(SenterPacketHelper.extractPayload(Arrays.copyOf(frame, frame.length - 40)));
    }
}
