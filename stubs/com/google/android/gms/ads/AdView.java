/*
 * Stand-in for the Google Mobile Ads SDK's banner view, not the SDK itself. It reaches no network
 * and loads no ad: it is an empty View that layouts can inflate, with the calls the screens make.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
