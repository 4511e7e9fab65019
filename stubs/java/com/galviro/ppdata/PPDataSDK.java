// Stand-in for PPDataSDK of the PPData P2P SDK (the face-check server's client library). For now a
// plain in-process stand-in: it keeps the registered PPDataEvent, logs an account in and answers
// that on the main thread. No P2P link is opened yet, so data sent on one is refused.
package com.galviro.ppdata;

import android.os.Handler;
import android.os.Looper;

public class PPDataSDK {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PPDataEvent events;
    private boolean initialized = false;
    private boolean loggedIn = false;

    public boolean Initialize(String appPath, String sdcardPath) {
        initialized = true;
        return true;
    }

    public void PPDataSDK_RegEvents(PPDataEvent event) {
        events = event;
    }

    public boolean RegSDK(String appId, String appKey) {
        return initialized && appId.length() > 0 && appKey.length() > 0;
    }

    /** Refuses when not initialised or without a server or account; else answers login 0. */
    public boolean Login(String serverIp, int port, String user, String password, String s5, String localIp,
                         int signType, byte[] extra, int loginMark) {
        if (!initialized || events == null || serverIp == null || serverIp.length() == 0 || user == null
                || user.length() == 0) {
            return false;
        }
        loggedIn = true;
        final PPDataEvent e = events;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (events == e) {
                    e.OnLoginEvent(0, new byte[0], 0);
                }
            }
        });
        return true;
    }

    public boolean P2PUdpData(int sock, int channel, byte[] data, int len, boolean b1, boolean b2) {
        return false;
    }

    public boolean P2PUdpDisconnect(int sock) {
        return false;
    }

    public boolean Logout() {
        boolean was = loggedIn;
        loggedIn = false;
        return was;
    }

    public void Uninitialize() {
        loggedIn = false;
        initialized = false;
        events = null;
    }
}
