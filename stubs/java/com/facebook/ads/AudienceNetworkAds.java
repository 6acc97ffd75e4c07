package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Audience Network SDK class AudienceNetworkAds: the stand-in ads need no set-up,
 * so initializing does nothing.
 */
public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
