/*
 * Runs each request on the IntentService worker thread, and requests queue up and run one at a
 * time. It reuses DownloadAFile.downloadToFile, so a failed transfer leaves no partial file
 * behind. The outcome is never returned directly: a receiver registered for ACTION_RESULT reads
 * RESULT first, then treats RESULT_STRING as either the file name or an error text.
 */
package psoft.com.helper;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import psoft.com.tableinventory.MyUtils;
import psoft.com.tableinventory.R;

/**
 * Downloads URL + FILENAME into DESTPATH/FILENAME in the background, then broadcasts
 * "DOWNLOAD.RESULT" (to this app only) with RESULT (boolean) and RESULT_STRING: the file name
 * on success, the error message otherwise.
 */
public class DownloadService extends IntentService {

	/**
	 * Intent extra keys: FILENAME, DESTPATH and URL are read from the start intent; RESULT and
	 * RESULT_STRING are written into the broadcast.
	 */
	public static final String ACTION_RESULT = "DOWNLOAD.RESULT";
	public static final String FILENAME = "FILENAME";
	public static final String DESTPATH = "DESTPATH";
	public static final String URL = "URL";
	public static final String RESULT = "RESULT";
	public static final String RESULT_STRING = "RESULT_STRING";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no extras to read, so no broadcast is sent.
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(FILENAME);
		String destPath = intent.getStringExtra(DESTPATH);
		String url = intent.getStringExtra(URL);

		boolean result = false;
		String resultString;

		try {
			if (fileName == null || destPath == null || url == null)
				throw new IOException("Hiányzó letöltési paraméter!");
			if (!new MyUtils().dirChecker(destPath))
				throw new IOException("Nem sikerült létrehozni a mappát: " + destPath);

			DownloadAFile.downloadToFile(url + fileName, new File(destPath, fileName), null);
			result = true;
			resultString = fileName;
		} catch (Exception ex) {
			resultString = "Letöltési hiba: " + ex.getMessage();
			Log.e(getResources().getString(R.string.app_name), resultString + " (" + url + fileName + ")");
		}

		Intent broadcast = new Intent(ACTION_RESULT);
		// Restricting the package keeps the result from reaching receivers of other apps.
		broadcast.setPackage(getPackageName());
		// Stays false for any exception caught above, including missing extras.
		broadcast.putExtra(RESULT, result);
		broadcast.putExtra(RESULT_STRING, resultString);
		sendBroadcast(broadcast);
	}
}
