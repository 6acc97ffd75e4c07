package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK interface Ad: the ad that its listeners are told about.
 */
public interface Ad {

    void destroy();
}
