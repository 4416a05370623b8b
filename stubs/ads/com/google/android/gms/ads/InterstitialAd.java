// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the interstitial is loaded
// once an ad was asked for, and showing it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private boolean mLoaded = false;

	public InterstitialAd( Context context )
	{
	}

	public void setAdUnitId( String adUnitId )
	{
	}

	public void loadAd( AdRequest request )
	{
		mLoaded = true;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
	}
}
