// Stand-in for org.kobjects.base64.Base64 (the Base64 coder bundled with ksoap2): hands on to
// java.util.Base64. Decoding skips line breaks and other characters outside the alphabet.
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
