package psoft.com.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import psoft.com.tableinventory.DbHandler;
import psoft.com.tableinventory.MyUtils;
import psoft.com.tableinventory.R;

/**
 * Checks on a background thread, right from the constructor, whether the server holds a newer
 * base database: downloads url + fileName (dbVersion.txt) into the Download folder of the
 * external storage, where the caller reads it again after importing, and compares its first
 * line with dbVersion in baseDatas. The callback (on the main thread) receives true only if
 * the server version is higher; every failure is only logged and reported as false.
 */
public class CheckIsThereUpdatedDatabase {

	private Context mContext;
	private String url;
	private String fileName;
	private PostUpdate mCallback;

	/*
	  interface for callback when the check is ready
	 */
	public interface PostUpdate {
		public void thereisANewDatabase(Boolean success);
	}

	public CheckIsThereUpdatedDatabase(Context context, String url, String fileName, PostUpdate callback)
	{
		this.mContext = context;
		this.url = url;
		this.fileName = fileName;
		this.mCallback = callback;

		// The task starts here, so constructing the object is the whole check; the callback can
		// fire as soon as the main thread is free.
		new CheckTask().execute();
	}

	private class CheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The download overwrites any earlier copy and is left in place after the check;
				// only a failed download removes it.
				File versionFile = new File(Environment.getExternalStorageDirectory(), "Download/" + fileName);
				File folder = versionFile.getParentFile();
				if (!new MyUtils().dirChecker(folder.toString()))
					throw new IOException("Nem sikerült létrehozni a mappát: " + folder);

				// The file name is appended to url as is, so url must end with the separator.
				DownloadAFile.downloadToFile(url + fileName, versionFile, null);

				int serverVersion;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF-8"));
				try {
					String line = br.readLine();
					if (line == null)
						throw new IOException("Üres verziófájl: " + fileName);
					// A leading byte order mark (U+FEFF) is stripped first, so a file saved with
					// one still parses. A non-numeric line throws NumberFormatException and ends
					// as false.
					serverVersion = Integer.parseInt(line.replace("\uFEFF", "").trim());
				} finally {
					br.close();
				}

				int localVersion = readLocalVersion();

				Log.i(mContext.getResources().getString(R.string.app_name),
						"Törzsállomány verzió: szerver " + serverVersion + ", helyi " + localVersion);
				// Equal versions do not count as an update.
				return serverVersion > localVersion;
			} catch (Exception ex) {
				Log.e(mContext.getResources().getString(R.string.app_name), "Verzióellenőrzési hiba! " + ex.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mCallback != null)
				mCallback.thereisANewDatabase(result);
		}
	}

	/**
	 * dbVersion of the single baseDatas row; 0 when there is no row or no usable value yet.
	 */
	private int readLocalVersion() {
		ArrayList<Map<String, String>> data = new DbHandler(mContext).selectRecords("SELECT dbVersion FROM baseDatas");
		// With no row the local version is 0, so any positive server version counts as newer.
		if (data.size() == 0)
			return 0;

		String value = data.get(0).get("dbVersion");
		if (value == null)
			return 0;

		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			Log.e(mContext.getResources().getString(R.string.app_name), "Hibás helyi dbVersion: " + value);
			return 0;
		}
	}
}
