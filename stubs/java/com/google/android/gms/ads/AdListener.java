// Stand-in for Google Mobile Ads (AdMob): the events of an ad, all ignored unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
