package com.webraska.nav.midlet;

/**
 * Told by GpsManager each time the state of the GPS connection changes (GpsManager.state: no
 * receiver, waiting for a fix, fix).
 */
public interface GpsStateListener {

    /**
     * newState takes the values of GpsManager.state; MainMidlet reads 0 as having a fix.
     */
    void onGpsStateChanged(byte newState);
}
