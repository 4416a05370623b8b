/*
 * Downloads an APK through the system DownloadManager into the app's external "pkg" folder, then
 * opens the package installer on that file once the download succeeds. startDownload removes any
 * earlier copy and enqueues the request. It then registers a receiver that waits for the
 * completion broadcast with the matching id.
 */
package fr.drarinex.tools;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class ApplicationDownloader {
	private Context _context;

	public ApplicationDownloader(Context context)
	{
		this._context = context;
	}

	public void startDownload(String downloadUrl, final String apkFileName, String notificationTitle, String notificationText)
	{
		// Resolves to the same file the request targets below, so an earlier download of that name
		// is removed before the new one is written.
		String fileName = String.format("%s/%s", _context.getExternalFilesDir("pkg"), apkFileName);
		File file = new File(fileName);
		if(file.exists())
			file.delete();

		// create download request
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
		request.setDescription(notificationText);
		request.setTitle(notificationTitle);
		request.setDestinationInExternalFilesDir(_context, "pkg", apkFileName);

		// Start download
		DownloadManager manager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned id is the only link between this request and its completion broadcast.
		final long downloadId = manager.enqueue(request);

		// set up a receiver for when the download is complete
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {
				long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// The completion broadcast fires for every download, so others are ignored and the
				// receiver stays registered until its own arrives.
				if (completedId != downloadId)
					return;

				Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
				// Status comes from the first cursor row, and an empty cursor counts as a failure.
				boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
				cursor.close();

				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				install.setDataAndType(Uri.parse("file://"+_context.getExternalFilesDir("pkg").getAbsolutePath()+"/"+apkFileName), "application/vnd.android.package-archive");
				if (successful)
					_context.startActivity(install);
				// Unregistered once its own download finishes, whether or not it succeeded, so
				// each call is handled once.
				_context.unregisterReceiver(this);
			}
		};
		_context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
