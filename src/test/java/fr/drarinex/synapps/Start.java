package fr.drarinex.synapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import moviesapi.MoviesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start on Robolectric, the device's stand-in: MainActivity launched from the manifest, as Android does.
//   mvn -q test -Dtest=Start#studio          the studio, then its close button
//   mvn -q test -Dtest=Start#calledByMovies  called from the movies app, against the movies API replacement (stubs/movies)
@RunWith(RobolectricTestRunner.class)
public class Start
{
	//---------------------------------------------------------------------------
	// Launches the manifest's launcher activity, with the extra "origine" when one is given.
	static MainActivity launch( String origine ) throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (origine != null)
			intent.putExtra("origine", origine);
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	//---------------------------------------------------------------------------
	// Runs the main looper until the movie of the day shows (its poster comes from other threads).
	static boolean waitForMovie( Activity activity ) throws InterruptedException
	{
		View panel = activity.findViewById(R.id.ui_p_movieOfTheDay);
		for (int i = 0; i < 100 && panel.getVisibility() != View.VISIBLE; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return panel.getVisibility() == View.VISIBLE;
	}

	//---------------------------------------------------------------------------
	static void click( Activity activity, String text )
	{
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	//---------------------------------------------------------------------------
	@Test public void studio() throws Exception
	{
		MainActivity activity = launch(null);
		WebView web = activity.findViewById(R.id.ui_web);
		System.out.println("Studio : " + shadowOf(web).getLastLoadedUrl());
		click(activity, "Fermer");
		System.out.println("Fermée : " + activity.isFinishing());
	}

	//---------------------------------------------------------------------------
	@Test public void calledByMovies() throws Exception
	{
		MoviesApi api = new MoviesApi();
		MainActivity.MOVIES_API_URL = api.base();
		try
		{
			MainActivity activity = launch(MainActivity.EVERSTREAM_MOVIES_ORIGINE);
			waitForMovie(activity);
			System.out.println("Film du jour : " + ((TextView) activity.findViewById(R.id.ui_title)).getText()
					+ " (" + ((TextView) activity.findViewById(R.id.ui_year)).getText() + ")");
			Drawable poster = ((ImageView) activity.findViewById(R.id.ui_img)).getDrawable();
			System.out.println("Affiche : " + poster.getIntrinsicWidth() + " x " + poster.getIntrinsicHeight());
			click(activity, "Voir le film");
			System.out.println("Réponse : " + shadowOf(activity).getResultIntent().getData());
		}
		finally
		{
			api.stop();
		}
	}
}
