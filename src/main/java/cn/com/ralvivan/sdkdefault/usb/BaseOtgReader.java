package cn.com.ralvivan.sdkdefault.usb;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * ISO-DEP link to the card on the phone's NFC, taken from the tag intent.
 */
public class BaseOtgReader {
    private IsoDep isoDep = null;

    public void setIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A missing tag or a failed connect leaves isoDep null, so isConnected is false and
        // transceive returns null.
        isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep != null) {
            try {
                isoDep.connect();
            } catch (IOException e) {
                isoDep = null;
            }
        }
    }

    public boolean isConnected() {
        return isoDep != null && isoDep.isConnected();
    }

    // Sends one APDU; the reply includes the status word. Null when the card is gone.
    public byte[] transceive(byte[] command) {
        if (isoDep == null) {
            return null;
        }
        try {
            return isoDep.transceive(command);
        } catch (IOException e) {
            return null;
        }
    }

    public void reset() {
        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (IOException e) {
            }
        }
        // Cleared even if close fails. A new tag intent is needed before the next transceive.
        isoDep = null;
    }
}
