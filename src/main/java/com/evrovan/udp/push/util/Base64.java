package com.evrovan.udp.push.util;

/**
 * Base64 of the messages the SDK sends to the push service.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
