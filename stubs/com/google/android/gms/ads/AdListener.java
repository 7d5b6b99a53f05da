// Stand-in for AdMob's AdListener (an ad service that can't be had here); no ad ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLeftApplication() {
    }
}
