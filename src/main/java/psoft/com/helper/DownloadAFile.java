package psoft.com.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import psoft.com.tableinventory.MyUtils;
import psoft.com.tableinventory.R;

/**
 * Downloads url + fileName over HTTP into destFolder on a background thread while a horizontal
 * progress dialog shows percent done; the callback receives true only if the whole file arrived.
 */
public class DownloadAFile extends AsyncTask<Void, Integer, Boolean> {

	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT_MS = 15000;

	private Context mContext;
	private ProgressDialog pDialog;
	private PostDownload mCallback;
	private String url;
	private String fileName;
	private String destFolder;

	/*
	  interface for callback when download is ready
	 */
	public interface PostDownload {
		public void downloadWasSuccesfull(Boolean success);
	}

	/*
	  progress of downloadToFile in percent; only called when the size is known
	 */
	interface ProgressListener {
		void onProgress(int percent);
	}

	public DownloadAFile(Context context, String url, String fileName, String destFolder, PostDownload callback)
	{
		this.mContext = context;
		this.url = url;
		this.fileName = fileName;
		this.destFolder = destFolder;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the main thread before the download. The context must be able to show a dialog.
		pDialog = new ProgressDialog(this.mContext);

		pDialog.setMessage("Fájl letöltése. Kérem várjon...");
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The folder is created if needed, because downloadToFile expects it to exist.
			if (!new MyUtils().dirChecker(destFolder))
				throw new IOException("Nem sikerült létrehozni a mappát: " + destFolder);

			downloadToFile(url + fileName, new File(destFolder, fileName), new ProgressListener() {
				@Override
				public void onProgress(int percent) {
					publishProgress(percent);
				}
			});
		} catch (Exception ex) {
			Log.e(this.mContext.getResources().getString(R.string.app_name), "Letöltési hiba! " + fileName + ": " + ex.getMessage());
			// Called from the background thread. WriteError reposts itself to the main looper.
			new MyUtils().singleError(mContext, "Nem sikerült letölteni: " + fileName);
			return false;
		}

		return true;
	}

	protected void onProgressUpdate(Integer... progress)
	{
		// Runs on the main thread with the percent from publishProgress, always within 0..100.
		pDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pDialog.dismiss();

		if (this.mCallback != null)
			this.mCallback.downloadWasSuccesfull(result);
	}

	/**
	 * Downloads fileUrl with a GET request into destFile (the folder must exist). Anything but
	 * HTTP 200 is an IOException with the message "HTTP code"; on any failure the partial file
	 * is deleted before the exception is rethrown. Shared with DownloadService,
	 * CheckIsThereUpdatedDatabase and UpdateApp; the listener may be null.
	 */
	static void downloadToFile(String fileUrl, File destFile, ProgressListener listener) throws IOException {
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		boolean done = false;

		try {
			connection = (HttpURLConnection) new URL(fileUrl).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + responseCode);

			// -1 when the server sends no length. Then there is neither progress reporting nor a
			// completeness check.
			long lengthOfFile = connection.getContentLength();
			input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
			output = new FileOutputStream(destFile);

			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			int count;
			int lastPercent = -1;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				total += count;
				if (listener != null && lengthOfFile > 0) {
					// The long multiplication avoids int overflow on large files. For example,
					// 4096 of 8192 bytes gives 50.
					int percent = (int) ((total * 100) / lengthOfFile);
					// Only changes are published, so there are at most 101 updates whatever the
					// buffer count.
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgress(percent);
					}
				}
			}

			// Closed before the length check so every byte is flushed. It is nulled so the finally
			// block does not close it twice.
			output.close();
			output = null;
			// A connection that ended early yields fewer bytes than announced. That fails here,
			// and the file is removed.
			if (lengthOfFile > 0 && total != lengthOfFile)
				throw new IOException("Hiányos letöltés: " + total + "/" + lengthOfFile + " bájt");

			done = true;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null)
				connection.disconnect();
			// Any exception leaves done false, so no partial file stays behind under the final
			// name.
			if (!done)
				destFile.delete();
		}
	}
}
