/*
 * Encodes one made-up 320 x 240 NV12 frame with H264Encoder and decodes it with H264Decoder,
 * expecting a half-size planar picture back. The frame and the expected decoder output are filled
 * side by side. The comparison can be exact because every 2 x 2 block of samples is uniform. The
 * decoder is fed twice: first only the bytes before the first IDR slice, then the whole output.
 */
package com.norvedex.h264coder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The camera frame's way through the encoder and back through the decoder of the same library. */
@RunWith(RobolectricTestRunner.class)
public class H264CoderTest {
    @Test
    public void anEncodedFrameDecodesToTheEncodedPicture() {
        int w = 320, h = 240;
        byte[] frame = new byte[w * h * 3 / 2];
        // The expected picture holds 160 x 120 luma (19200 bytes), then U and V planes of 80 x 60
        // (4800 each), 28800 = w*h*3/8 in total.
        byte[] picture = new byte[w * h * 3 / 8];
        // NV12, each 2 x 2 block of samples alike, so the encoder's half-size picture is exact
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The "+ 1" after "% 250" keeps luma in 1..250, and the value depends only on x/2
                // and y/2.
                frame[y * w + x] = picture[y / 2 * w / 2 + x / 2] = (byte) (1 + (x / 2 * 3 + y / 2 * 5) % 250);
            }
        }
        // NV12 chroma is one interleaved U,V plane after the luma. In the picture U starts at
        // w*h/4 = 19200 and V at w*h*5/16 = 24000.
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                // u stays in 1..250 and v in 6..255, and both depend only on x/2 and y/2, so the
                // 80 x 60 chroma planes are exact too.
                byte u = (byte) (1 + (x / 2 * 7 + y / 2) % 250), v = (byte) (255 - (x / 2 + y / 2 * 3) % 250);
                frame[w * h + y * w + 2 * x] = picture[w * h / 4 + y / 2 * w / 4 + x / 2] = u;
                frame[w * h + y * w + 2 * x + 1] = picture[w * h * 5 / 16 + y / 2 * w / 4 + x / 2] = v;
            }
        }

        H264Encoder encoder = new H264Encoder(w, h);
        encoder.SetProfile(H264Encoder.BASELINE);
        encoder.SetBitrate(256000);
        assertNotEquals(0, encoder.OpenCoder());
        // w*h bytes is the room given for the encoded output.
        byte[] nal = new byte[w * h];
        int length = encoder.StartCodec(frame, frame.length, nal);
        encoder.CloseCoder();
        assertTrue(length > 0);

        H264Decoder decoder = new H264Decoder();
        assertNotEquals(0, decoder.OpenCoder());
        byte[] decoded = new byte[w * h * 3 / 2];
        // ISO-8859-1 maps each byte to one char, so indexOf finds the first start code followed by
        // an IDR slice header. The bytes before it are the parameter sets.
        int slice = new String(nal, 0, length, StandardCharsets.ISO_8859_1).indexOf("\0\0\0\1\u0065");
        assertEquals("no picture yet from the parameter sets alone", 0, decoder.StartCodec(nal, slice, decoded));
        // Feeding the whole output, parameter sets included, must yield a full picture of the
        // expected length.
        assertEquals(picture.length, decoder.StartCodec(nal, length, decoded));
        assertEquals(w / 2, decoder.GetH264Width());
        assertEquals(h / 2, decoder.GetH264Height());
        assertArrayEquals(picture, Arrays.copyOf(decoded, picture.length));
        assertEquals(0, decoder.CloseCoder());
    }
}
