// Stand-in for PPDataSDK of the PPData P2P SDK (the client library of the face-check server). It plays
// that server in-process: it logs an account in on a server of this machine (else the login times
// out), opens the P2P link, sends the prompts of the session the login asks for (extra[0]: 0 check,
// 31 registration, 32 police verification; postures in random order), acknowledges on channel 3 the
// frames it receives with the number of the frame it needs next, and ends with the result text and
// the disconnect. A posture passes once enough well-formed frames (MD5 over the rest, the next frame
// number, H.264 after it) carry the posture asked; one that doesn't in time fails the session.
// Events reach the registered PPDataEvent on the main thread.
package com.galviro.ppdata;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PPDataSDK {
    /** Frames of the asked posture a step needs, the time it may take, the pause before checking. */
    static final int FRAMES = 5;
    static final long STEP_MS = 10000;
    static final int WAIT_S = 2;
    static final Charset GBK = Charset.forName("GBK");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PPDataEvent events;
    private boolean initialized = false;
    private volatile Session session;
    private int sockets = 0;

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

    /** Refuses when not initialised, already logged in, or without a server or account. */
    public boolean Login(String serverIp, int port, String user, String password, String idcard, String localIp,
                         int signType, byte[] extra, int loginMark) {
        if (!initialized || events == null || session != null || serverIp == null || serverIp.length() == 0
                || user == null || user.length() == 0) {
            return false;
        }
        session = new Session(serverIp, extra != null && extra.length > 0 ? extra[0] : 0);
        session.start();
        return true;
    }

    public boolean P2PUdpData(int sock, int channel, byte[] data, int len, boolean b1, boolean b2) {
        Session s = session;
        if (s == null || !s.linked || s.sock != sock || channel != 3 || data == null || len > data.length) {
            return false;
        }
        return s.frames.offer(Arrays.copyOf(data, len));
    }

    public boolean P2PUdpDisconnect(int sock) {
        Session s = session;
        if (s == null || !s.linked || s.sock != sock) {
            return false;
        }
        s.linked = false;
        s.interrupt();
        return true;
    }

    public boolean Logout() {
        Session s = session;
        session = null;
        if (s != null) {
            s.interrupt();
        }
        return s != null;
    }

    public void Uninitialize() {
        Logout();
        initialized = false;
        events = null;
    }

    /** The server's side of one login. */
    private class Session extends Thread {
        final String server;
        final int kind;
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        volatile boolean linked = false;
        volatile int sock = -1;
        int next = 0;

        Session(String server, int kind) {
            this.server = server;
            this.kind = kind;
        }

        @Override
        public void run() {
            try {
                if (!local(server)) {
                    post(() -> events.OnLoginEvent(-1, new byte[0], 0));
                    return;
                }
                post(() -> events.OnLoginEvent(0, new byte[0], 0));
                sleep(500);
                sock = ++sockets;
                linked = true;
                post(() -> events.OnP2PConnectedEvent(sock, 1, 0));
                String name = kind == 31 ? "登记" : "核查";
                text(kind == 32 ? "进行人像核查" : WAIT_S + (kind == 31 ? "秒钟后开始登记" : "秒钟后开始检测"));
                frames(WAIT_S * 1000, -1);
                boolean ok = step(kind == 31 ? "请正视摄像头" : "正在检测,请正视摄像头", 0);
                if (ok && kind != 32) {
                    List<Integer> postures = new ArrayList<>(kind == 31 ? Arrays.asList(1, 2, 8, 3, 4) : Arrays.asList(1, 2, 5));
                    Collections.shuffle(postures);
                    if (kind == 0) {
                        text("静态人像验证成功");
                        text("开始姿态检测");
                    }
                    for (int i = 0; ok && i < 2; i++) {
                        ok = step(prompt(postures.get(i)), postures.get(i));
                        if (ok && i == 0 && kind == 0) {
                            text("验证成功,剩余1项");
                        }
                    }
                    if (ok && kind == 0) {
                        text("姿态验证成功");
                    }
                }
                text(name + (ok ? "成功" : "失败"));
                sleep(500);
                text("断开连接");
                linked = false;
                post(() -> events.OnP2PDisconnectedEvent(sock));
            } catch (InterruptedException e) {
                linked = false; // the client hung up or logged out
            }
        }

        String prompt(int posture) {
            String[] check = {"", "请将头部向左轻微转动", "请将头部向右轻微转动", "", "", "请张开嘴"};
            String[] register = {"", "请向左轻微转动", "请向右轻微转动", "请正面摄像头抬头", "请正面摄像头低头", "", "", "", "请正面摄像头闭眼"};
            return kind == 31 ? register[posture] : check[posture];
        }

        boolean step(String prompt, int posture) throws InterruptedException {
            text(prompt);
            return frames(STEP_MS, posture);
        }

        /** Takes the frames for ms, acknowledging each; whether FRAMES of them carried the posture. */
        boolean frames(long ms, int posture) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            int n = 0;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                byte[] packet = frames.poll(left, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    break;
                }
                boolean good = wellFormed(packet) && frameNo(packet) == next;
                if (good) {
                    next++;
                }
                send(3, String.valueOf(next * 10 + 1));
                if (good && posture >= 0 && ByteBuffer.wrap(packet, 36, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == posture
                        && ++n >= FRAMES) {
                    return true;
                }
            }
            return false;
        }

        void text(String s) {
            send(1, s);
        }

        void send(final int channel, String s) {
            final byte[] b = s.getBytes(GBK);
            post(() -> events.OnP2PDataArrivedEvent(sock, channel, 0, 0, 1, b, b.length));
        }

        void post(final Runnable r) {
            mainHandler.post(() -> {
                if (session == this && events != null) {
                    r.run();
                }
            });
        }
    }

    static int frameNo(byte[] p) {
        return ByteBuffer.wrap(p, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The MD5 (32 hex digits) of the rest, frame number and posture, then an H.264 NAL unit. */
    static boolean wellFormed(byte[] p) {
        if (p.length < 45 || p[40] != 0 || p[41] != 0 || p[42] != 0 || p[43] != 1 || (p[44] & 0x80) != 0) {
            return false;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(p, 32, p.length));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString().equalsIgnoreCase(new String(p, 0, 32, "US-ASCII"));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean local(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
