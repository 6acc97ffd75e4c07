package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK class AdError: a code and a message. The stand-in ads
 * never fail, so only tests create one.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
