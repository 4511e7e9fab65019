/*
 * Checks two things in H264CodecSDK: RegSDK must refuse the given key, and an event raised on a
 * worker thread through OnH264OutputEvent_JavaCB must reach the registered listener only once the
 * main looper runs. The listener records each H.264 event together with the looper it ran on. The
 * other three event kinds add null, so any of them would show up as an extra entry.
 */
package com.galviro.h264codec;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A caller of the codec SDK: its licence registration, and its events handed to the listener on the creating thread. */
@RunWith(RobolectricTestRunner.class)
public class H264CodecSDKTest {
    @Test
    public void registrationIsRefusedAndEventsReachTheListenerOnTheLooper() throws Exception {
        H264CodecSDK sdk = new H264CodecSDK();
        // The key is refused, and the event path below is still expected to work without
        // registration.
        assertFalse(sdk.RegSDK("rcsfrz", "0123456789ABCDEF"));

        List<Object[]> events = new ArrayList<>();
        sdk.H264SDK_RegEvents(new H264CodecEvent() {
            @Override
            public void OnH264OutputEvent(byte[] H264Buf, int nBufSize, int nKeyFrame, int PictType) {
                events.add(new Object[] {H264Buf, nBufSize, nKeyFrame, PictType, Looper.myLooper()});
            }

            @Override
            public void OnAACOutputEvent(byte[] AacBuf, int nBufSize) {
                events.add(null);
            }

            @Override
            public void OnRGB24DisplayEvent(byte[] RgbBuf, int BufSize, int nWidth, int nHeight) {
                events.add(null);
            }

            @Override
            public void OnPCMPlayEvent(byte[] PCMBuf, int BufSize) {
                events.add(null);
            }
        });
        // A four-byte start code, an IDR slice header byte (0x65) and two payload bytes.
        byte[] nal = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40};
        Thread codec = new Thread(() -> sdk.OnH264OutputEvent_JavaCB(nal, nal.length, 1, 2));
        codec.start();
        codec.join();
        // Right after join nothing has arrived, because the callback was posted, not run on the
        // codec thread.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertArrayEquals(nal, (byte[]) events.get(0)[0]);
        // Size, key-frame flag and picture type arrive unchanged, and the listener ran on the main
        // looper.
        assertArrayEquals(new Object[] {nal.length, 1, 2, Looper.getMainLooper()}, new Object[] {events.get(0)[1],
                events.get(0)[2], events.get(0)[3], events.get(0)[4]});
    }
}
