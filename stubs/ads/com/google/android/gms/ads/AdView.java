// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the banner shows nothing,
// and loading an ad tells the listener at once that it is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private AdListener mListener;

	public AdView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
	}

	public void setAdListener( AdListener listener )
	{
		mListener = listener;
	}

	public void loadAd( AdRequest request )
	{
		if (mListener != null)
			mListener.onAdLoaded();
	}
}
