/*
 * Builds outgoing reader frames and parses the replies, all through static methods with no
 * instance state. Most framing uses a two-byte count at the front of a buffer: prependLength and
 * padToBlock write it, and readLength, trimToLength and parseWriteResponse read it.
 * readSerialResponse and readResponse keep reading until that declared count arrives, then cut the
 * buffer to it. When a read fails they return three 0xFF bytes, which isNoCardResponse recognises.
 * parseDataBlocks rebuilds a payload from 64-byte blocks, and parseIdentityCard decodes fixed
 * UTF-16LE fields from such a payload.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.b;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.DeviceLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class SenterPacketHelper {

    public static boolean enabled = false;
    /**
     * Shared mutable static state: changes to enabled or chunkSize affect every caller in the
     * process.
     */
    public final static int[] bufferSizes = new int[]{320, 256, 1024, 1024};
    public final static byte[] header = new byte[]{(byte) 0x80, (byte) 0xb0, 0x00, 0x00, 0x50};
    public static final byte[] idleCommand = new byte[]{(byte) 0xa0, (byte) 0xa4, 0x00, 0x00, 0x02, 0x3f, 0x00};//00 00 02 3F 00
    public static final byte[] aidSelect = new byte[]{0x0e, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00};
    public static final byte[] aidSelectAlt = new byte[]{0x0e, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0x00, 0x03, 0x00, (byte) 0xff, 0x00, 0x00};
    // 协议定义命令
    public static final byte[] startPacket = new byte[]{
            0x0d, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] startPacketShort = new byte[]{0x0d, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45};

    public static int chunkSize = 80;
    public static final byte[][] initCommands = new byte[][]{
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},//00 00 02 3F 00
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2},//00 00 02 2F E2
            new byte[]{(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}//A0 B0 00 00 0A
    };
    //apdu
    public static final byte[][] apduCommands = new byte[][]{
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20},
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
            new byte[]{(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09},
    };
    public static final byte[][] longCommands = new byte[][]{
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x11, 0x40, 0x01, (byte) 0xfa},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x12, 0x00, 0x01, (byte) 0xfa},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x13, 0x00, 0x04, (byte) 0xfa},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x21, 0x00, 0x04, (byte) 0xfa},
    };
    public static final byte[][] shortCommands = new byte[][]{
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x11},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x12},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x13},
            new byte[]{0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x21},
    };
    public static final byte[][] statusCommands = new byte[][]{
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, (byte) 0xF0},
            new byte[]{(byte) 0xA0, (byte) 0xC0, 0x00, 0x00, 0x16,},
            new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
            new byte[]{(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09},
    };

    /**
     * True only for exactly three 0xFF bytes. That is the errorData array both read methods return
     * on failure, so callers can use this test to spot a failed read.
     */
    public static boolean isNoCardResponse(byte[] data) {
        return (data.length == 3) && (data[0] == (byte) 0xff) && (data[1] == (byte) 0xff) && (data[2] == (byte) 0xff);
    }

    // 去数据头
    public static byte[] extractPayload(byte[] data) {
        byte[] buf0 = null;
        byte[] dlen;
        // Bytes 4 to 7 go into the buffer, but getShort(0) reads only bytes 4 and 5 as a
        // little-endian count. The caller must pass at least 8 bytes, or this indexing throws.
        dlen = new byte[]{data[4], data[5], data[6], data[7]};
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(dlen[0]);
        byteBuffer.put(dlen[1]);
        byteBuffer.put(dlen[2]);
        byteBuffer.put(dlen[3]);
        short shortVal = byteBuffer.getShort(0);
        // Returns null when the count is zero, or when it is negative (a value above 0x7FFF reads
        // as a negative short). It also returns null when more bytes are claimed than follow the
        // 8-byte head. For example, bytes 4 and 5 of 0x10 0x00 give 16, which copies data[8..24)
        // only if data holds at least 24 bytes.
        if (shortVal > 0 && shortVal <= data.length - 8) {
            buf0 = new byte[shortVal];
            System.arraycopy(data, 8, buf0, 0, shortVal);
        }
        return buf0;
    }

    public static String parseCcid(byte[] data) {
        //BCCID--长度
        byte[] datas = new byte[]{data[0], data[1]};
        // The value b.a derives from the first two bytes is used as the frame length. It must be
        // at least 4 so the two status bytes at the end and the two leading bytes fit.
        int len = b.a(datas);
        if (len < 4 || len > data.length) {
            return "";
        }
        // The copy range ends at len - 2, so the two trailing status bytes stay out of bccid.
        byte[] bccid = Arrays.copyOfRange(data, 2, len - 2);
        DeviceLog.log("SENTER.DEVICE_LOG", "bccid:" + b.b(bccid));
        String strCCID = "";
        // A byte is sign-extended when compared with an int, so 0xffffff90 matches a byte of 0x90.
        // If the status is not 0x90 0x00, the result stays an empty string.
        if (data[len - 2] == 0xffffff90) {
            if (data[len - 1] == 0x00) {
                for (int i = 0; i < bccid.length; i++) {
                    // Each byte is printed as two hex digits with the digits swapped. For example,
                    // 0x98 becomes "89", and bytes 0x98 0x68 give "8968".
                    String ds = String.format("%02X", bccid[i]);
                    String s1 = ds.substring(0, 1);
                    String s2 = ds.substring(1, 2);
                    strCCID += s2;
                    strCCID += s1;
                }
            }
        }
        DeviceLog.log("SENTER.DEVICE_LOG", "strCCID:" + strCCID);
        return strCCID;
    }

    /**
     * Returns the declared-length frame, or three 0xFF bytes when the first or any later fetch
     * fails.
     */
    public static byte[] readSerialResponse(SerialPort serialPort) {
        byte[] errorData = {(byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] data = null;
        byte[] datas = null;
        b serialRead = new b();
        int dataLen = 0;
        try {
            // From the result of serialPort.a, field a is taken as the received bytes and field b
            // as their count. An exception here leaves data null, and the method falls through to
            // the error return.
            serialRead = serialPort.a(serialPort);
            data = serialRead.a;
            dataLen = serialRead.b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            // The declared total comes from the first two bytes of the first chunk. The loop below
            // runs until the running count equals it exactly.
            int len = readLength(data);
            byte[] dataTag = data;
            int offset = 0;
            while (dataLen != len) {
                try {
                    serialRead = serialPort.a(serialPort);
                    dataTag = serialRead.a;
                } catch (Exception e) {
                    e.printStackTrace();
                    dataTag = null;
                }
                if (null != dataTag) {
                    // Later chunks are joined onto data with b.a. The running count grows by each
                    // chunk's array length, not by the b field of later results.
                    data = b.a(data, dataTag);
                    dataLen = dataTag.length + dataLen;
                } else {
                    // A failed fetch partway through discards everything gathered so far and
                    // returns the error marker.
                    return errorData;
                }
                offset++;
                //防止循环出错,超过十次跳出循环
                if (offset > 10) {
                    break;
                }
            }
            // The result is cut to the length declared in its first two bytes, clamped to the
            // bytes actually gathered.
            datas = trimToLength(data);
            DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + b.b(datas));
            return datas;
        } else {
            return errorData;
        }
    }

    // 读取请求返回
    public static byte[] readResponse(BluetoothCardReader mDevice) {
        // All bytes go into one fixed 1600-byte array, so no frame longer than 1600 bytes can be
        // returned.
        byte[] errorData = {(byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] data = new byte[1600];
        byte[] temp = new byte[1600];
        // Only -1 from the first read counts as failure here. Later reads fail on any result of
        // zero or less.
        int len = mDevice.read(temp);
        if (len != -1) {
            byte[] trimmed = trimToLength(temp);
            // The declared total comes from the first two bytes of the first read.
            int dataLen = readLength(trimmed);
            // A header that claims more than the 1600-byte buffer can hold is rejected at once.
            if (dataLen > temp.length) {
                return errorData;
            }
            System.arraycopy(trimmed, 0, temp, 0, Math.min(len, trimmed.length));
            //总数
            int total = len;
            int offset = 0;
            // total starts at the byte count of the first read. Each later read is copied to
            // temp[total..], so the chunks end up contiguous. For example, a header of 150 after a
            // 64-byte first read needs reads of 64 and 22 bytes, giving 64 + 64 + 22 = 150.
            while (total != dataLen) {
                int result = mDevice.read(data);
                // A short or failed read, or a chunk that would pass the end of temp, returns the
                // error marker instead of a partial frame.
                if (result > 0 && total + result <= temp.length) {
                    System.arraycopy(data, 0, temp, total, result);
                } else {
                    return errorData;
                }
                total = total + result;
                offset++;
                //防止循环出错,超过十次跳出循环
                if (offset > 10) {
                    break;
                }
            }
            DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + b.b(trimToLength(temp)));
            // The returned array is a new copy cut to the declared length, not the 1600-byte
            // working buffer.
            return trimToLength(temp);
        }
        return errorData;
    }

    /**
     * Returns 0 for null or empty input. A one-byte array throws because two bytes are read.
     */
    public static int readLength(byte[] data) {
        int len = 0;
        if (data != null && data.length != 0) {
            byte[] datas = {data[0], data[1]};
            len = b.a(datas);
        }
        return len;
    }

    public static byte[] trimToLength(byte[] data) {
        if (null == data) {
            return null;
        }
        byte[] _data;
        byte[] datas = {data[0], data[1]};
        // The declared length is clamped to the range 0 to data.length. For example, a declared
        // 300 in a 1600-byte buffer gives 300 bytes, and a declared 2000 gives all 1600. Input
        // must hold at least two bytes.
        int len = Math.min(Math.max(b.a(datas), 0), data.length);
        _data = new byte[len];
        System.arraycopy(data, 0, _data, 0, len);
        return _data;
    }

    // 添加数据头
    public static byte[] prependLength(byte[] data) {
        // The count written counts itself as well: 10 data bytes give a 12-byte packet whose
        // header is 0x0C 0x00 (little-endian).
        byte[] packet = new byte[data.length + 2];
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The cast to short keeps only the low 16 bits of the length.
        byteBuffer.putShort((short) (packet.length));
        byte[] length = byteBuffer.array();
        packet[0] = length[0];
        packet[1] = length[1];
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    // 最后一条结束
    public static byte[] buildEndFrame(byte[] data, int frameNo) {
        // The frame is always 64 bytes. Its first two bytes hold 64 little-endian, and any bytes
        // not copied stay zero.
        byte[] packet = new byte[64];
        Arrays.fill(packet, (byte) 0x00);
        packet[0] = 64;
        packet[1] = 0;
        int len;
        //判断剩余长度小于62
        if ((data.length - 3) < 62) {
            // The first three bytes of data are skipped, and at most 62 bytes are taken so they
            // fit after the two-byte header. For example, a 40-byte input copies data[3..40) into
            // packet[2..39). Input shorter than 3 bytes copies nothing.
            len = (data.length - 3);
        } else {
            len = 62;
        }
        for (int i = 0; i < len; i++) {
            packet[i + 2] = data[i + 3];
        }
        DeviceLog.log("SENTER.DEVICE_LOG", "结束:" + b.b(packet));
        return packet;
    }

    // 填充
    public static byte[] padToBlock(byte[] datas) {
        DeviceLog.log("SENTER.DEVICE_LOG", "填充前:" + b.b(datas));
        byte[] data;
        // The block is always 64 bytes and Java zero-fills it, so input shorter than 62 bytes
        // leaves zero padding. Input longer than 62 bytes makes the arraycopy throw.
        data = new byte[64];
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The header counts the payload plus its own two bytes. For example, 20 bytes give 0x16
        // 0x00 followed by 42 zero bytes at the end.
        byteBuffer.putShort((short) (datas.length + 2));
        byte[] length = byteBuffer.array();
        data[0] = length[0];
        data[1] = length[1];
        System.arraycopy(datas, 0, data, 2, datas.length);
        DeviceLog.log("SENTER.DEVICE_LOG", "填充后:" + b.b(data));
        return data;
    }

    /**
     * Builds the request in two layers. The inner layer is the three fixed lead bytes, then buf
     * and one zero byte, topped by a count from b.a. The outer layer puts the five sync bytes of
     * part0 in front, and a second b.a count covers that whole result.
     */
    public static byte[] buildRequest(byte[] buf) {
        byte[] part0 = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69};
        byte[] part1 = new byte[]{(byte) 6, (byte) 0, (byte) 0xff};
        part1 = b.a(part1, buf);
        part1 = b.a(part1, new byte[]{(byte) 0});
        // This length is taken before the sync bytes are attached, so it covers only the inner
        // command, buf and trailing zero.
        byte[] len = b.a((part1.length));
        part1 = b.a(len, part1);
        // After joining, indices 0 and 1 are overwritten with len's two bytes in reverse order.
        part1[0] = len[1];
        part1[1] = len[0];
        part0 = b.a(part0, part1);

        // The outer value passed to b.a is computed after the sync bytes are attached and adds 2
        // to part0's length.
        part1 = b.a(b.a((part0.length + 2)), part0);

        DeviceLog.log("SENTER.DEVICE_LOG", "请求:" + b.b(part1));
        //返回系好的命令
        return part1;
    }

    /**
     * Returns null for a null bitmap. PNG compression is lossless, so the quality argument of 90
     * has no effect on the output.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        byte[] bytes = null;
        if (null != bitmap) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The failure to close is only logged. Closing a ByteArrayOutputStream has no effect
            // on the bytes already taken by toByteArray.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            bytes = baos.toByteArray();
            try {
                baos.close();
            } catch (Exception e) {
                DeviceLog.log("SENTER.DEVICE_LOG", "close error");
            }
        }
        return bytes;
    }

    // 读证 应答包解析
    public static byte[] parseDataBlocks(byte[] indata) {
        // The payload length is read little-endian from indata[1] and indata[2]. The byte at index
        // 0 is not used for it.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(indata[1]);
        byteBuffer.put(indata[2]);
        short shortVal = byteBuffer.getShort(0);
        // The block count is the length divided by 0x41 (65), rounded up. For example, 100 gives 1
        // remainder 35, so 2 blocks.
        int pos = 0;
        // 包数
        int packetCount = shortVal / 0x41;
        if (shortVal % 0x41 > 0) {
            packetCount = packetCount + 1;
        }
        // The scan for a run of five 0xAA or five 0xBB bytes starts at length + block count + 1
        // and stops at the first run found. With 100 and 2 blocks, it starts at index 103.
        int len = shortVal + packetCount + 1;
        //搜索非数据包
        for (int k = Math.max(len, 0); k < indata.length - 4; k++) {
            if ((indata[k] == (byte) 0xaa) && (indata[k + 1] == (byte) 0xaa) && (indata[k + 2] == (byte) 0xaa) && (indata[k + 3] == (byte) 0xaa) && (indata[k + 4] == (byte) 0xaa)) {
                pos = k;
                break;
            } else if ((indata[k] == (byte) 0xbb) && (indata[k + 1] == (byte) 0xbb) && (indata[k + 2] == (byte) 0xbb) && (indata[k + 3] == (byte) 0xbb) && (indata[k + 4] == (byte) 0xbb)) {
                pos = k;
                break;
            }
        }
        // If such a run is found, the block count is recomputed from its offset, again dividing by
        // 65 and rounding up. A pos of 0 is treated as no run found.
        if (pos != 0) {
            packetCount = pos / 0x41;
            if (pos % 0x41 > 0) {
                packetCount = packetCount + 1;
            }
        }
        // 获取所有重组数据包
        int dataLen = Math.max(shortVal - 2, 0);
        // The output holds the length minus 2 bytes. Unless the reads below fill it, its trailing
        // bytes stay zero.
        byte[] data = new byte[dataLen];
        int i = 3;
        int outPos = 0;
        // Copying starts at indata[3]. The first block gives up to 62 bytes and later blocks up to
        // 64, and one byte is skipped after each block. With length 100, indata[3..64] fills 62
        // bytes, indata[65] is skipped, and indata[66..101] fills the last 36.
        for (int j = 0; j < packetCount; j++) {
            if (j == 0) {
                // Each inner copy also stops when the output is full or indata runs out, so a
                // short input leaves the tail zero.
                for (int k = 0; k < 62 && outPos != dataLen && i < indata.length; k++) {
                    data[outPos] = indata[i];
                    outPos++;
                    i++;
                }
            } else {
                for (int k = 0; k < 64 && outPos != dataLen && i < indata.length; k++) {
                    data[outPos] = indata[i];
                    outPos++;
                    i++;
                }
            }
            // 跳过每包的包头字节
            i++;
        }
        byte[] fdata;
        // When a run was found and enough bytes follow it, everything from pos to the end of
        // indata is joined after the rebuilt payload with b.a.
        if ((pos != 0) && (packetCount + pos) < indata.length) {
            byte[] adata = Arrays.copyOfRange(indata, pos, indata.length);
            fdata = b.a(data, adata);
        } else {
            fdata = data;
        }
        return fdata;
    }

    /**
     * Behaves like trimToLength but also logs the result. It returns null for null input and needs
     * at least two bytes otherwise.
     */
    public static byte[] parseWriteResponse(byte[] data) {
        byte[] strW = null;
        if (data != null) {
            byte[] datas = new byte[]{data[0], data[1]};
            // The length is clamped to the range 0 to data.length, so a header larger than the
            // buffer cannot make the copy throw.
            int len = Math.min(Math.max(b.a(datas), 0), data.length);
            strW = new byte[len];
            System.arraycopy(data, 0, strW, 0, len);
            DeviceLog.log("写卡返回,去0: ", b.b(strW) + String.format("total_length=%d", len));
        }
        return strW;
    }

    // 身份证 解析
    public static IdentityCard parseIdentityCard(byte[] data) {
        // Fields are read from fixed offsets, so data must hold at least 234 bytes. Each text
        // field is decoded as UTF-16LE, two bytes per character, and is not trimmed, so any
        // padding in the field stays in the string.
        IdentityCard card = new IdentityCard();
        // 姓名
        byte[] keyname = new byte[30];
        // The name is bytes 14 to 43, which is 15 UTF-16 characters.
        for (int i = 0; i < 30; i++) {
            keyname[i] = data[i + 14];
        }
        DeviceLog.log("姓名:", b.b(keyname));
        String strkeyname = "";
        try {
            strkeyname = new String(keyname, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", strkeyname);
        card.name = strkeyname;
        //性别
        byte[] keysex = new byte[2];

        // The sex code is one UTF-16 character at bytes 44 and 45.
        for (int i = 0; i < 2; i++) {
            keysex[i] = data[i + 44];
        }
        DeviceLog.log("性别:", b.b(keysex));
        String strsex = "";
        try {
            strsex = new String(keysex, "UTF-16LE");
            // A code of 1 maps to 男, and any other number maps to 女. Text that is not a number
            // throws NumberFormatException, which the catch below does not handle, so it reaches
            // the caller.
            int sex = Integer.parseInt(strsex);
            if (1 == sex) {
                strsex = "男";
            } else {
                strsex = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", strsex);
        card.sex = strsex;
        //身份证民族
        byte[] idcodes = new byte[4];
        // The ethnic code is two UTF-16 characters at bytes 46 to 49, such as "01".
        for (int i = 0; i < 4; i++) {
            idcodes[i] = data[i + 46];
        }
        DeviceLog.log("民族:", b.b(idcodes));
        String stridcode = "";
        try {
            stridcode = new String(idcodes, "UTF-16LE");
            // Integer.parseInt drops leading zeros, so "01" becomes 1 and maps to 汉. A non-numeric
            // code throws NumberFormatException out of this method, because only
            // UnsupportedEncodingException is caught.
            int code = Integer.parseInt(stridcode);
            switch (code) {
                case 1:
                    stridcode = "汉";
                    break;
                case 2:
                    stridcode = "蒙古";
                    break;
                case 3:
                    stridcode = "回";
                    break;
                case 4:
                    stridcode = "藏";
                    break;
                case 5:
                    stridcode = "维吾尔";
                    break;
                case 6:
                    stridcode = "苗";
                    break;
                case 7:
                    stridcode = "彝";
                    break;
                case 8:
                    stridcode = "壮";
                    break;
                case 9:
                    stridcode = "布依";
                    break;
                case 10:
                    stridcode = "朝鲜";
                    break;
                case 11:
                    stridcode = "满";
                    break;
                case 12:
                    stridcode = "侗";
                    break;
                case 13:
                    stridcode = "瑶";
                    break;
                case 14:
                    stridcode = "白";
                    break;
                case 15:
                    stridcode = "土家";
                    break;
                case 16:
                    stridcode = "哈尼";
                    break;
                case 17:
                    stridcode = "哈萨克";
                    break;
                case 18:
                    stridcode = "傣";
                    break;
                case 19:
                    stridcode = "黎";
                    break;
                case 20:
                    stridcode = "傈僳";
                    break;
                case 21:
                    stridcode = "佤";
                    break;
                case 22:
                    stridcode = "畲";
                    break;
                case 23:
                    stridcode = "高山";
                    break;
                case 24:
                    stridcode = "拉祜";
                    break;
                case 25:
                    stridcode = "水";
                    break;
                case 26:
                    stridcode = "东乡";
                    break;
                case 27:
                    stridcode = "纳西";
                    break;
                case 28:
                    stridcode = "景颇";
                    break;
                case 29:
                    stridcode = "柯尔克孜";
                    break;
                case 30:
                    stridcode = "土";
                    break;
                case 31:
                    stridcode = "达斡尔";
                    break;
                case 32:
                    stridcode = "仫佬";
                    break;
                case 33:
                    stridcode = "羌";
                    break;
                case 34:
                    stridcode = "布朗";
                    break;
                case 35:
                    stridcode = "撒拉";
                    break;
                case 36:
                    stridcode = "毛南";
                    break;
                case 37:
                    stridcode = "仡佬";
                    break;
                case 38:
                    stridcode = "锡伯";
                    break;
                case 39:
                    stridcode = "阿昌";
                    break;
                case 40:
                    stridcode = "普米";
                    break;
                case 41:
                    stridcode = "塔吉克";
                    break;
                case 42:
                    stridcode = "怒";
                    break;
                case 43:
                    stridcode = "乌孜别克";
                    break;
                case 44:
                    stridcode = "俄罗斯";
                    break;
                case 45:
                    stridcode = "鄂温克";
                    break;
                case 46:
                    stridcode = "德昂";
                    break;
                case 47:
                    stridcode = "保安";
                    break;
                case 48:
                    stridcode = "裕固";
                    break;
                case 49:
                    stridcode = "京";
                    break;
                case 50:
                    stridcode = "塔塔尔";
                    break;
                case 51:
                    stridcode = "独龙";
                    break;
                case 52:
                    stridcode = "鄂伦春";
                    break;
                case 53:
                    stridcode = "赫哲";
                    break;
                case 54:
                    stridcode = "门巴";
                    break;
                case 55:
                    stridcode = "珞巴";
                    break;
                case 56:
                    stridcode = "基诺";
                    break;
                case 97:
                    stridcode = "其他";
                    break;
                case 98:
                    stridcode = "外国血统中国籍人士";
                    break;
                case 59:
                    stridcode = "穿青人";
                    break;
                // Any code without a case gives an empty string in card.ehtnic.
                default:
                    stridcode = "";
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", stridcode);
        card.ehtnic = stridcode;
        //身份证生日
        byte[] birthday = new byte[16];
        // The birth date is bytes 50 to 65, eight characters.
        for (int i = 0; i < 16; i++) {
            birthday[i] = data[i + 50];
        }
        DeviceLog.log("出生日期:", b.b(birthday));
        String strbirthday = "";
        try {
            strbirthday = new String(birthday, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", strbirthday);
        card.birthday = strbirthday;
        //地址
        byte[] idaddress = new byte[70];
        // The address is bytes 66 to 135, 35 characters.
        for (int i = 0; i < 70; i++) {
            idaddress[i] = data[i + 66];
        }
        DeviceLog.log("地址:", b.b(idaddress));
        String straddress = "";
        try {
            straddress = new String(idaddress, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", straddress);
        card.address = straddress;
        //身份证号
        byte[] idnumber = new byte[36];
        // The number is bytes 136 to 171, 18 characters.
        for (int i = 0; i < 36; i++) {
            idnumber[i] = data[i + 136];
        }
        DeviceLog.log("号码:", b.b(idnumber));
        String stridnumber = "";
        try {
            stridnumber = new String(idnumber, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", stridnumber);
        card.number = stridnumber;
        //发证机关
        byte[] idissued = new byte[30];
        for (int i = 0; i < 30; i++) {
            idissued[i] = data[i + 172];
        }
        DeviceLog.log("发证机关:", b.b(idissued));
        String stridissued = "";
        try {
            stridissued = new String(idissued, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", stridissued);
        card.signedBy = stridissued;
        //身份证有效期开始
        byte[] idperiodst = new byte[16];
        for (int i = 0; i < 16; i++) {
            idperiodst[i] = data[i + 202];
        }
        DeviceLog.log("有效日期开始:", b.b(idperiodst));
        String stridperiodst = "";
        try {
            stridperiodst = new String(idperiodst, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", stridperiodst);
        card.startDate = stridperiodst;
        //身份证有效期结束
        byte[] idperiodend = new byte[16];
        for (int i = 0; i < 16; i++) {
            idperiodend[i] = data[i + 218];
        }
        DeviceLog.log("有效日期结束:", b.b(idperiodend));
        String stridperiodend = "";
        try {
            stridperiodend = new String(idperiodend, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.log("Nfclogic", stridperiodend);
        card.endDate = stridperiodend;
        // The issuing authority is read from bytes 172 to 201, the validity start from 202 to 217
        // and the end from 218 to 233. Every Java platform supports UTF-16LE, so none of the
        // catches above can fire.
        return card;
    }
}
