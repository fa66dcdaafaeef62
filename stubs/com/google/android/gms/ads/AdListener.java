/*
 * Stand-in for the Google Mobile Ads SDK's ad listener, not the SDK itself: the callback the
 * settings screen overrides. The stand-in ads never load, so it is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
