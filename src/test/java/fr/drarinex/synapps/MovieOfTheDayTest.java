/*
 * Checks MainActivity when it is launched with an "origine" extra. Each test gets a new instance,
 * whose constructor starts a MoviesApi server and points the static MainActivity.MOVIES_API_URL at
 * it; stop() shuts that server after the test. With "123" the activity answers RESULT_OK with data
 * "200", hides the web view and fetches the movie of the day. It stores the JSON under "lastmotd"
 * and shows its title, year and poster. Clicking "Voir le film" answers "200#<id>" and finishes.
 * Another origine loads the studio page instead.
 */
package fr.drarinex.synapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import moviesapi.MoviesApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Called from the movies app, the movie of the day shows, and picking it answers its id.
@RunWith(RobolectricTestRunner.class)
public class MovieOfTheDayTest
{
	private final MoviesApi api;

	public MovieOfTheDayTest() throws Exception
	{
		api = new MoviesApi();
		// The field is static, so every test overwrites it. The non-JSON test points it at its own
		// server.
		MainActivity.MOVIES_API_URL = api.base();
	}

	@After public void stop()
	{
		api.stop();
	}

	@Test public void calledFromMoviesShowsTheFetchedMovieOfTheDay() throws Exception
	{
		MainActivity activity = Start.launch("123");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("200", shadowOf(activity).getResultIntent().getDataString());
		assertEquals(View.GONE, activity.findViewById(R.id.ui_web).getVisibility());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// The poster arrives from other threads, so the main looper is polled until the panel
		// turns visible.
		assertTrue(Start.waitForMovie(activity));
		// Expected values come from what the app stored, because the server picks the movie by the
		// date.
		JSONObject stored = new JSONObject(storedMovie());
		assertEquals(stored.getString("title"), text(activity, R.id.ui_title));
		assertEquals(stored.getString("year"), text(activity, R.id.ui_year));
		assertNotNull(((ImageView) activity.findViewById(R.id.ui_img)).getDrawable());
	}

	@Test public void pickingTheMovieAnswersItsIdAndCloses() throws Exception
	{
		MainActivity activity = Start.launch("123");
		assertTrue(Start.waitForMovie(activity));
		Start.click(activity, "Voir le film");
		// The answer joins the launch code and the stored id with "#". For id "7" it would read
		// "200#7".
		assertEquals("200#" + new JSONObject(storedMovie()).getString("id"), shadowOf(activity).getResultIntent().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test public void storedMovieShowsWithNoServerAnswering() throws Exception
	{
		// With the server down, only the stored JSON can fill the panel.
		api.stop();
		// The poster points at a local file, so the image loads without any server.
		String poster = new File("stubs/movies/posters/101.png").toURI().toString();
		String json = "{\"id\":\"7\",\"title\":\"Le film d'hier\",\"year\":\"1950\",\"poster\":\"" + poster + "\"}";
		// commit writes at once, before the launch reads the preferences.
		preferences().edit().putString("lastmotd", json).commit();

		MainActivity activity = Start.launch("123");
		assertTrue(Start.waitForMovie(activity));
		assertEquals("Le film d'hier", text(activity, R.id.ui_title));
	}

	@Test public void answerThatIsNotTheMovieJsonStoresNothing() throws Exception
	{
		CountDownLatch answered = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "<html>Pas de film</html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			answered.countDown();
		});
		server.start();
		MainActivity.MOVIES_API_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
		try
		{
			Start.launch("123");
			assertTrue(answered.await(10, TimeUnit.SECONDS));
			// The app parses the answer after it arrives. The pause leaves it time to store
			// something, so the null check below is meaningful.
			Thread.sleep(500);
			assertNull(storedMovie());
		}
		finally
		{
			// The server is stopped even when an assertion fails, freeing its port.
			server.stop(0);
		}
	}

	@Test public void otherOrigineStartsTheStudio() throws Exception
	{
		MainActivity activity = Start.launch("456");
		assertNull(shadowOf(activity).getResultIntent());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_web).getVisibility());
		assertEquals("https://studio.example", shadowOf((WebView) activity.findViewById(R.id.ui_web)).getLastLoadedUrl());
	}

	private static SharedPreferences preferences()
	{
		// The same private preferences file that MainActivity reads, and in which it keeps
		// "lastmotd".
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private static String storedMovie()
	{
		return preferences().getString("lastmotd", null);
	}

	private static String text( Activity activity, int id )
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
