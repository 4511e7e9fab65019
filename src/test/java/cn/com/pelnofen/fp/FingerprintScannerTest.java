/*
 * Takes a FingerprintScanner through its whole lifecycle. capture fails with DEVICE_NOT_OPEN
 * before open and reports NO_FINGER after open, powerOn and prepare. Once the fingerprint.image
 * property names a file, capture returns that file's exact bytes. finish, powerOff and close must
 * then each return RESULT_OK.
 */
package cn.com.pelnofen.fp;

import cn.com.pelnofen.util.Result;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A caller of the handheld's fingerprint module, the finger on its sensor put there by the test. */
public class FingerprintScannerTest {
    @Test
    public void aCallerCapturesTheFingerOnTheSensor() throws Exception {
        FingerprintScanner scanner = FingerprintScanner.getInstance();
        assertEquals(FingerprintScanner.DEVICE_NOT_OPEN, scanner.capture().error);
        assertEquals(FingerprintScanner.RESULT_OK, scanner.open());
        assertEquals(FingerprintScanner.RESULT_OK, scanner.powerOn());
        assertEquals(FingerprintScanner.RESULT_OK, scanner.prepare());
        assertEquals(FingerprintScanner.NO_FINGER, scanner.capture().error);

        // The image is 256 × 360 = 92160 bytes, and each byte mixes its offset within a 256-byte
        // row with the row number. For example, i = 257 gives 1 ^ 1 = 0, so a shifted row would
        // fail the array comparison.
        byte[] finger = new byte[256 * 360];
        for (int i = 0; i < finger.length; i++) {
            finger[i] = (byte) (i % 256 ^ i / 256);
        }
        File image = File.createTempFile("finger", ".raw");
        image.deleteOnExit();
        Files.write(image.toPath(), finger);
        // The finger is placed through this property, and finally clears it so a failed assertion
        // leaves no finger behind for later code.
        System.setProperty("fingerprint.image", image.getPath());
        try {
            assertEquals(FingerprintScanner.RESULT_OK, scanner.hasFinger().error);
            Result captured = scanner.capture();
            assertEquals(FingerprintScanner.RESULT_OK, captured.error);
            assertArrayEquals(finger, (byte[]) captured.data);
        } finally {
            System.clearProperty("fingerprint.image");
        }
        assertEquals(FingerprintScanner.RESULT_OK, scanner.finish());
        assertEquals(FingerprintScanner.RESULT_OK, scanner.powerOff());
        assertEquals(FingerprintScanner.RESULT_OK, scanner.close());
    }
}
