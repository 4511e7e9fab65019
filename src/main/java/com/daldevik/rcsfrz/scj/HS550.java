/*
 * Declares native calls, backed by the hs550 library, that switch USB power on and off.
 */
package com.daldevik.rcsfrz.scj;

public class HS550 {
    public HS550() {
    }

    public native int PowerOnUSB();

    public native int PowerOffUSB();

    static {
        System.loadLibrary("hs550");
    }
}
