/*
 * Uploads one local file to an FTP server on a background thread, behind a progress dialog that
 * can't be cancelled and shows percent done. onPreExecute builds the dialog on the UI thread.
 * doInBackground connects through FTPUtility, starts the transfer into destDir, streams the file
 * in 4096-byte chunks and publishes percentages. onPostExecute closes the dialog and passes the
 * Boolean outcome to the optional PostUpload callback.
 */
package psoft.com.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import psoft.com.tableinventory.R;

public class UploadFile extends AsyncTask<Void, Integer, Boolean> {

	private static final int BUFFER_SIZE = 4096;
	private Context mContext;
	private ProgressDialog pDialog;
	private PostUpload mCallback;
	private String host;
	private int port;
	private String username;
	private String password;
	private String destDir;
	private File uploadFile;

	/*
	  interface for callback when upload is ready
	 */
	public interface PostUpload {
		public void uploadWasSuccesfull(Boolean result);
	}

	public UploadFile(Context context, String host, int port, String username, String password, String destDir, File uploadFile, PostUpload callBack)
	{
		this.mContext = context;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.destDir = destDir;
		this.uploadFile = uploadFile;
		this.mCallback = callBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(this.mContext);

		pDialog.setMessage("Fájl feltöltése. Kérem várjon...");
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		FTPUtility ftpUtility = new FTPUtility(host, port, username, password);

		Boolean result = true;

		try {
			ftpUtility.connect();
			// The transfer is started before any bytes are written below, and finish is called
			// only after the last chunk.
			ftpUtility.uploadFile(uploadFile, destDir);

			FileInputStream inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			long total = 0;
			long lenghtOfFile = uploadFile.length();

			while ((bytesRead = inputStream.read(buffer)) != -1){
				ftpUtility.writeFileBytes(buffer, 0, bytesRead);
				total += bytesRead;
				// Percent is computed in long from the bytes sent: 4096 of 10000 bytes gives
				// 409600 / 10000 = 40. An empty file never enters the loop, so its zero length is
				// never divided by.
				publishProgress((int) ((total * 100)/lenghtOfFile));
			}

			inputStream.close();

			ftpUtility.finish();
		} catch (Exception ex) {
			Log.e(this.mContext.getResources().getString(R.string.app_name), "Feltöltési hiba! " + ex.getMessage());
			result = false;
		} finally {
			try {
				// Disconnect runs on every path; if it throws, the task returns false even after a
				// good upload.
				ftpUtility.disconnect();
			} catch (FTPException e) {
				e.printStackTrace();
				return false;
			}
		}

		return result;
	}

	protected void onProgressUpdate(Integer... progress)
	{
		pDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pDialog.dismiss();

		if (this.mCallback != null)
			this.mCallback.uploadWasSuccesfull(result);
	}
}
