package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK class AdSettings: test devices mean nothing to the
 * stand-in ads, so adding one does nothing.
 */
public class AdSettings {

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
