// Stand-in for the byte helper class "b" of the reader vendor's android_serialport_api jar
// (shipped obfuscated): byte and hex helpers, the result of one serial read, and a shell runner.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class b {
    // Bytes of one read, and their count.
    public byte[] a;
    public int b;

    public b() {
    }

    // Joins two arrays.
    public static byte[] a(byte[] first, byte[] second) {
        byte[] data = new byte[first.length + second.length];
        System.arraycopy(first, 0, data, 0, first.length);
        System.arraycopy(second, 0, data, first.length, second.length);
        return data;
    }

    // Two bytes, low byte first, as an unsigned length.
    public static int a(byte[] data) {
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    }

    // A length as two bytes, low byte first.
    public static byte[] a(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    // A short as two bytes, high byte first.
    public static byte[] b(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    // Hex dump for the logs, e.g. "0D 00 AA".
    public static String b(byte[] data) {
        StringBuilder text = new StringBuilder();
        if (data != null) {
            for (byte d : data) {
                text.append(String.format("%02X ", d));
            }
        }
        return text.toString().trim();
    }

    // Bytes as text, without the padding around it.
    public static String c(byte[] data) {
        return data == null ? "" : new String(data).trim();
    }

    // Runs a shell command in this process's environment (the callers pass none) and returns the
    // lines it prints, its errors included.
    public static List<String> a(String command, String[] envp) {
        List<String> lines = new ArrayList<String>();
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return lines;
    }
}
