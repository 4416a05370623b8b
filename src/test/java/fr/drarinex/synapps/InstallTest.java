/*
 * Checks, on Robolectric, how a tapped APK link in the web view becomes an installed app. clickApk
 * launches MainActivity and hands the link to the web view client, which asks for write-storage
 * permission. Once that is granted, the app removes any older copy, queues a DownloadManager
 * request into the app's "pkg" folder and starts the package installer only when that download's
 * completion broadcast arrives with a successful status. A denied permission shows a message and
 * queues nothing. A last test covers MessageDialog and WidgetTools.
 */
package fr.drarinex.synapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import fr.drarinex.tools.MessageDialog;
import fr.drarinex.tools.PermissionManager;
import fr.drarinex.tools.WidgetTools;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

// Installing an app from the studio, and the screen tools.
@RunWith(RobolectricTestRunner.class)
public class InstallTest
{
	/**
	 * Its last path segment, "jeu.apk", is the name expected in the dialog, the request
	 * description and the destination file.
	 */
	private static final String APK = "https://studio.example/apps/jeu.apk";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test public void grantedApkLinkDownloadsThenStartsTheInstaller() throws Exception
	{
		// The stale copy is created only after the click, so the deletion checked below must come
		// from the permission grant.
		MainActivity activity = clickApk();
		File old = new File(activity.getExternalFilesDir("pkg"), "jeu.apk");
		assertTrue(old.createNewFile());
		assertEquals(PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Clears what was started so far, so getNextStartedActivity later sees only what the
		// completion broadcasts start.
		shadowOf(app).clearNextStartedActivities();

		assertEquals("Installation de\njeu.apk", message(R.id.ui_message));
		// The first queued request is the only one, since the grant was given once.
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
		assertEquals(APK, request.getUri().toString());
		assertEquals("Installation", request.getTitle());
		assertEquals("jeu.apk", request.getDescription());
		String apk = "file://" + activity.getExternalFilesDir("pkg").getAbsolutePath() + "/jeu.apk";
		assertEquals(apk, request.getDestination().toString());
		// The grant removed the older file before the download, so the new file can take the same
		// name.
		assertFalse(old.exists());

		// A completion for id 1 matches no queued download and must start nothing. The queued
		// request gets id 0 and still has its default status.
		complete(1);
		assertNull(shadowOf(app).getNextStartedActivity());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Only once request 0 is marked successful does its broadcast start the installer.
		complete(0);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer opens the same file URI that the download was written to.
		assertEquals(apk, install.getDataString());
	}

	@Test public void deniedPermissionSaysSoAndDownloadsNothing() throws Exception
	{
		MainActivity activity = clickApk();
		activity.onRequestPermissionsResult(PermissionManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(message(R.id.ui_message).startsWith("Vous avez refusé l'accès au stockage"));
		// No request is counted, so a refusal stops before the download manager is reached.
		assertEquals(0, downloads().getRequestCount());
	}

	@Test public void alreadyGrantedPermissionDownloadsOnlyFromTheStudioWithoutAsking() throws Exception
	{
		// With the permission already held, no request is made, as checked below.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = clickApk();
		WebView web = activity.findViewById(R.id.ui_web);
		// Three links reach the client in all, counting the one from clickApk, yet only one
		// download is counted below.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://studio.example/apps/jeu.apk");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://autre.example/jeu.apk");
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(1, downloads().getRequestCount());
	}

	/**
	 * WidgetTools.setText takes either a view or an activity as the root to search. hide leaves
	 * the panel INVISIBLE, not GONE, so it keeps its place in the layout.
	 */
	@Test public void screenTools() throws Exception
	{
		MainActivity activity = Start.launch(null);
		Dialog dialog = new MessageDialog(activity, "Titre", "Message");
		dialog.show();
		assertEquals("Titre", message(R.id.ui_message_title));
		assertEquals("Message", message(R.id.ui_message));
		// The dialog can be dismissed with back and fills the whole window.
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);

		View panel = activity.findViewById(R.id.ui_p_movieOfTheDay);
		WidgetTools.setText(panel, R.id.ui_title, "Titre");
		WidgetTools.setText(activity, R.id.ui_year, "1902");
		assertEquals("Titre", ((TextView) activity.findViewById(R.id.ui_title)).getText().toString());
		assertEquals("1902", ((TextView) activity.findViewById(R.id.ui_year)).getText().toString());
		WidgetTools.show(panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		WidgetTools.hide(panel);
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	private static MainActivity clickApk() throws Exception
	{
		MainActivity activity = Start.launch(null);
		WebView web = activity.findViewById(R.id.ui_web);
		// The client answers false for an APK link. For an ordinary studio link it answers true,
		// as StudioTest shows.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, APK));
		return activity;
	}

	private static String message( int id )
	{
		// Reads from whichever dialog showed last, so each call must follow the dialog it checks.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private ShadowDownloadManager downloads()
	{
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private void complete( long id )
	{
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The receiver runs on the main looper, so it is drained before the caller asserts on
		// started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
