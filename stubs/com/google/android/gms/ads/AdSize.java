/* Stand-in for AdMob's AdSize: a plain token for the banner size. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
