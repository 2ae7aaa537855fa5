package com.google.android.gms.ads;

/** Stand-in for Google Play services' ad listener. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
