/*
 * Checks MainActivity launched without an origine. The web view shows the studio page with
 * JavaScript on, and links are loaded inside it. The back key walks the web view's history before
 * finishing the activity, and the "Fermer" button finishes it.
 */
package fr.drarinex.synapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Start, browse the studio, close.
@RunWith(RobolectricTestRunner.class)
public class StudioTest
{
	@Test public void startLoadsTheStudioWithJavaScript() throws Exception
	{
		WebView web = Start.launch(null).findViewById(R.id.ui_web);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("https://studio.example", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test public void linkOpensInTheWebViewAndBackGoesBackThroughItsHistory() throws Exception
	{
		MainActivity activity = Start.launch(null);
		WebView web = activity.findViewById(R.id.ui_web);
		// The history is filled by hand, so goBack becomes possible only after the second entry is
		// pushed.
		shadowOf(web).pushEntryToHistory("https://studio.example");
		// The client answers true and loads the link into the same web view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://studio.example/jeux"));
		assertEquals("https://studio.example/jeux", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("https://studio.example/jeux");

		back(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		back(activity);
		// No new goBack is counted here: with the history used up, back finishes the activity
		// instead.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test public void closeButtonFinishes() throws Exception
	{
		MainActivity activity = Start.launch(null);
		Start.click(activity, "Fermer");
		assertTrue(activity.isFinishing());
	}

	private static void back( MainActivity activity )
	{
		// A full press, down then up, as a device sends it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
