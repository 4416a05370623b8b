/*
 * Runs in one of two modes, chosen from the launching intent. When another app starts it with a
 * matching "origine" extra, it sets an OK result, hides the web view and shows a "movie of the
 * day" card, first from the cached JSON in private preferences and then from an OkHttp request. In
 * the other mode it loads the studio site in a JavaScript-enabled WebView and turns .apk links
 * from that host into downloads once storage permission is granted. Banner and interstitial ads
 * load in both modes, and the throttled back handler shows the interstitial on exit.
 */
package fr.drarinex.synapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import fr.drarinex.tools.ApplicationDownloader;
import fr.drarinex.tools.MessageDialog;
import fr.drarinex.tools.PermissionManager;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for APIs used below, such as the String overload of
 * shouldOverrideUrlLoading.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity
{
	//---------------------------------------------------------------------------
	private static class DrawGradient implements Transformation
	{
		/**
		 * A single shared instance is enough because the transformation keeps no state, and its
		 * constant key() lets Picasso cache the faded result under one name.
		 */
		static Transformation INSTANCE = new DrawGradient();

		/**
		 * Copies the poster into a new ARGB_8888 bitmap and recycles the source, since Picasso
		 * expects the input to be recycled when a different bitmap is returned. It then paints the
		 * bottom half with DST_IN, which multiplies the existing pixels' alpha by the gradient's
		 * alpha, so the poster fades from opaque at mid-height to transparent at the bottom edge.
		 */
		@Override public Bitmap transform( Bitmap source )
		{
			int width = source.getWidth();
			int height = source.getHeight();

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(source, 0, 0, null);
			source.recycle();

			Paint paint = new Paint();
			// For a height of 400 the gradient runs from y=200 (alpha 255) to y=400 (alpha 0), so
			// a pixel at y=300 keeps about half its alpha; odd heights start at a fractional row,
			// e.g. 150.5 for 301.
			LinearGradient shader = new LinearGradient(0, height - (height / 2f), 0, height, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height - (height / 2f), width, height, paint);
			return bitmap;
		}

		@Override public String key()
		{
			return "gradient()";
		}
	}

	//---------------------------------------------------------------------------
	private class MovieOfTheDay
	{
		String id;
		String title;
		String year;
		String poster;

		/**
		 * Fills this object's fields from the JSON and returns it; if the text is malformed or any
		 * of the four keys is missing, the exception is swallowed and null is returned, so callers
		 * treat null as "no movie".
		 */
		MovieOfTheDay fromJSON( String json )
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				id = jsonObject.getString("id");
				title = jsonObject.getString("title");
				year = jsonObject.getString("year");
				poster = jsonObject.getString("poster");
				return this;
			}
			catch( Exception ex )
			{
				return null;
			}
		}

		/**
		 * Reads back the raw JSON saved by store() and parses it again; returns null when nothing
		 * has been cached yet.
		 */
		MovieOfTheDay fromStorage()
		{
			SharedPreferences sp = MainActivity.this.getPreferences(MODE_PRIVATE);
			String json = sp.getString(PREF_MOVIEOFTHEDAY, null);
			if (json == null)
				return null;
			return fromJSON(json);
		}

		/**
		 * Caches the server's JSON text unchanged, so fromStorage() can parse it exactly as the
		 * network path did; apply() writes it in the background.
		 */
		void store( String json )
		{
			SharedPreferences.Editor editor = MainActivity.this.getPreferences(MODE_PRIVATE).edit();
			editor.putString(PREF_MOVIEOFTHEDAY, json);
			editor.apply();
		}
	}

	//---------------------------------------------------------------------------
	static String EVERSTREAM_MOVIES_ORIGINE = "123";
	/**
	 * Used as the result data URI, alone when the caller app launched this screen, or with "#" and
	 * a movie id when a movie is picked.
	 */
	static String EVERSTREAM_MOVIES_RESPONSE = "200";
	static String MOVIES_API_URL = "https://movies-api.example/api/motd";
	static String STUDIO_URL = "https://studio.example";
	private static String PREF_MOVIEOFTHEDAY = "lastmotd";

	private Handler mHandler;
	private Handler _handler;
	private CountDownTimer mTimer;
	private CountDownTimer mTimer5Sec;
	private InterstitialAd mInterstitialAd;
	private AdView mAdView;
	private boolean mAdLoaded = false;
	/**
	 * Set on the first back press and never cleared, so repeated presses or close clicks act only
	 * once.
	 */
	private boolean throttle = false;

	private WebView _webView;
	private MovieOfTheDay _movieOfTheDay=null;

	//---------------------------------------------------------------------------
	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Ads are set up before the mode check so both the caller-app mode and the web mode show
		// them.
		initAds();

		if (isCalledFromOtherApp())
			return;
		// Reached only in web mode; in caller-app mode _webView stays null, which onKeyDown
		// checks.
		initWebview();
	}

 	//---------------------------------------------------------------------------

	public void onCloseClick(View view)
	{
		// Routes the layout's close button through the same throttled back handling.
		onBackPressed();
	}

	//---------------------------------------------------------------------------
	private void initAds()
	{
		MobileAds.initialize(this);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mInterstitialAd.loadAd(new AdRequest.Builder().build());

		// Gets the Adview.
		mAdView =  findViewById(R.id.adView);

		// Adds a listener to the AdView to be notified of ad events.
		mAdView.setAdListener(new AdListener()
		{
			@Override public void onAdLoaded()
			{
				mAdLoaded = true;
			}
		});


		// Creates an ad request.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Starts loading the ad in the background.
		mAdView.loadAd(adRequest);
	}

	//---------------------------------------------------------------------------
	@Override public void onBackPressed()
	{
		if (throttle)
			return;
		throttle = true;

		if (mTimer5Sec != null)
			mTimer5Sec.cancel();

		if (mTimer != null)
			mTimer.cancel();

		// The interstitial appears only if it already finished loading; otherwise the activity
		// closes without it.
		if (mInterstitialAd!=null &&  mInterstitialAd.isLoaded())
			mInterstitialAd.show();

		super.onBackPressed();
	}

	//---------------------------------------------------------------------------
	private boolean isCalledFromOtherApp()
	{
		// Requires an extras bundle whose "origine" string equals the expected origin constant;
		// any other launch returns false and runs the web mode.
		Bundle b = getIntent().getExtras();
		if (b==null)
			return false;

		String origin = b.getString("origine");
		if (!EVERSTREAM_MOVIES_ORIGINE.equals(origin))
			return false;

		Intent result = new Intent();
		result.setData(Uri.parse(EVERSTREAM_MOVIES_RESPONSE));
		// The OK result is set right away, so the caller receives the plain response even if the
		// user closes without picking a movie.
		setResult(Activity.RESULT_OK, result);

		setAdOnlyMode();
		return true;
	}

	//---------------------------------------------------------------------------
	public void onViewMovieOfTheDayClick( View view )
	{
		Intent result = new Intent();
		// Replaces the earlier result with the movie id appended; an id of 42 gives the response
		// constant followed by "#42".
		result.setData(Uri.parse(EVERSTREAM_MOVIES_RESPONSE + "#" + _movieOfTheDay.id));
		setResult(Activity.RESULT_OK, result);
		onBackPressed();
	}

	//---------------------------------------------------------------------------
	private void showMovieOfTheDay( final MovieOfTheDay movie )
	{
		// Posted to the main looper because this is also called from OkHttp's background callback,
		// and Picasso's into() and view access must run on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run()
			{
				final ImageView view = MainActivity.this.findViewById(R.id.ui_img);
				Picasso
					.with(MainActivity.this)
					.load(movie.poster)
					.transform(DrawGradient.INSTANCE)
					.into(view, new Callback()
					                    {
						                    @Override public void onSuccess()
						                    {
							                    new Handler(MainActivity.this.getMainLooper()).post(new Runnable()
							                    {
								                    @Override public void run()
								                    {
									                    // The panel and its texts are revealed only after
									                    // the poster loads; on an image error the panel
									                    // stays hidden.
									                    findViewById(R.id.ui_p_movieOfTheDay).setVisibility(View.VISIBLE);
									                    ((TextView)findViewById(R.id.ui_title)).setText(movie.title);
									                    ((TextView)findViewById(R.id.ui_year)).setText(movie.year);
								                    }
							                    });
						                    }

						                    @Override public void onError()
						                    {

						                    }
					                    });
			}
		});
	}

	//---------------------------------------------------------------------------
	private void loadMovieOfTheDay()
	{
		// The cached movie is shown immediately, and the network request below only refreshes the
		// cache.
		_movieOfTheDay = new MovieOfTheDay().fromStorage();
		if (_movieOfTheDay!=null)
			showMovieOfTheDay(_movieOfTheDay);

		OkHttpClient client = new OkHttpClient();
		HttpUrl.Builder b = HttpUrl.parse(MOVIES_API_URL).newBuilder();
		// Adds the encoded segment "3.0" after the base path, so the request goes to the base
		// endpoint followed by "/3.0".
		b.addEncodedPathSegment("3.0");
		String url = b.build().toString();
		Log.d("MainActivity", "ping url: " + url);

		Request r = new Request.Builder().url(url).build();
		Call call = client.newCall(r);
		call.enqueue(new okhttp3.Callback()
		{
			@Override public void onFailure( Call call, IOException e )
			{
				Log.d("MainActivity", "loadMovieOfTheDay onFailure:" + e.getMessage());
			}

			// Runs on an OkHttp worker thread. A valid response is always cached, but it is
			// displayed only when no cached movie was shown, so a newer movie appears on the next
			// launch.
			@Override public void onResponse( Call call, Response response )
					throws IOException
			{
				Log.d("MainActivity", "ping onResponse: " + response.code());
				if (response.isSuccessful())
				{
					// string() reads the whole body and closes it, so the success path needs no
					// separate close.
					final String json = Objects.requireNonNull(response.body()).string();
					final MovieOfTheDay movieOfTheDay = new MovieOfTheDay().fromJSON(json);

					if (movieOfTheDay!=null)
					{
						movieOfTheDay.store(json);

						if (_movieOfTheDay == null)
						{
							_movieOfTheDay = movieOfTheDay;
							showMovieOfTheDay(_movieOfTheDay);
						}
					}
				}
				else
					response.close();
			}
		});
	}

	//---------------------------------------------------------------------------
	private void setAdOnlyMode()
	{
		// Caller-app mode hides the web view and uses a translucent status bar so the poster panel
		// fills the screen.
		findViewById(R.id.ui_web).setVisibility(View.GONE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// load movie of the day
		loadMovieOfTheDay();
	}

	//---------------------------------------------------------------------------
	private void initWebview()
	{
		_webView = findViewById(R.id.ui_web);
		_webView.getSettings().setJavaScriptEnabled(true);
		// The custom client keeps link navigation inside this WebView rather than an external
		// browser.
		_webView.setWebViewClient(new myWebViewClient());
		_webView.loadUrl(STUDIO_URL);
	}

	//---------------------------------------------------------------------------
	private class myWebViewClient extends WebViewClient
	{
		@Override public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			return handleUri(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
		{
			// API 24 and later call this overload; both overloads share handleUri.
			return handleUri(view, request.getUrl());
		}

		/**
		 * A URL whose last path segment ends in ".apk" starts an install only when it uses https
		 * and its host matches the studio host (an http link on the same host is skipped). Either
		 * way false is returned, leaving that load to the WebView. Any other URL is loaded into
		 * the same view and true is returned.
		 */
		private boolean handleUri( WebView view, Uri uri )
		{
			if (uri.getLastPathSegment()!=null && uri.getLastPathSegment().endsWith(".apk"))
			{
				if ("https".equals(uri.getScheme()) && Uri.parse(STUDIO_URL).getHost().equals(uri.getHost()))
					installApk(uri);
				return false;
			}

			view.loadUrl(uri.toString());
			return true;
		}
	}

	//---------------------------------------------------------------------------
	private void installApk( final Uri apkUrl )
	{
		// Asks PermissionManager for storage write access. Its callback then either shows a dialog
		// and starts a download titled with the file's last path segment, or explains that
		// installing is impossible.
		PermissionManager.grantPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionManager.IPermissionCallback()
		{
			@Override public void onPermission( String permission, boolean granted )
			{
				if (granted)
				{
					new MessageDialog(MainActivity.this, "Installation de\n" + apkUrl.getLastPathSegment()).show();

					ApplicationDownloader downloader = new ApplicationDownloader(MainActivity.this);
					downloader.startDownload(apkUrl.toString(), apkUrl.getLastPathSegment(), "Installation", apkUrl.getLastPathSegment());
				}
				else
					new MessageDialog(MainActivity.this, "Vous avez refusé l'accès au stockage pour l'application.\n\nL'installation des packages est alors impossible !").show();
			}
		});
	}

	//---------------------------------------------------------------------------
	@Override public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		if (requestCode == PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
		{
			// Only the first grant result counts; an empty array, as when the request is
			// interrupted, is reported as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				PermissionManager.onPermission("", true);
			else
				PermissionManager.onPermission("", false);
		}
	}

	//---------------------------------------------------------------------------
	@Override public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Check if the key event was the Back button and if there's history
		if ((_webView != null) && (keyCode == KeyEvent.KEYCODE_BACK) && _webView.canGoBack())
		{
			_webView.goBack();
			// Consuming the event keeps the activity open while web history remains.
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}
}
