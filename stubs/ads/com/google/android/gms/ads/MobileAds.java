// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): it serves no ad and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize( Context context )
	{
	}
}
