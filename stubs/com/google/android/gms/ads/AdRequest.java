/*
 * Stand-in for the Google Mobile Ads SDK's ad request, not the SDK itself. No request is ever
 * sent, so the test device ids the screens add are not kept.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
