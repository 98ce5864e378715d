/*
 * Packs a list of file paths into one zip file on a background thread, behind a progress dialog
 * that can't be cancelled and whose bar counts files. Each file is copied in 2048-byte blocks into
 * its own entry, and progress advances after each file. onPostExecute closes the dialog and
 * reports the outcome to the optional PostZip callback.
 */
package psoft.com.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import psoft.com.tableinventory.MyUtils;

/**
 * Supporting class for compressing a list of files into a zip file
 *
 */

public class ZipCompress extends AsyncTask<Void, Integer, Boolean> {
	
	private ProgressDialog pDialog;

	private String zipFileName;

	private ArrayList<String> files;

	private PostZip callback;

	private Context mContext;

	public interface PostZip {
		public void zipCompressWasSuccesfull(Boolean result);
	}

	public ZipCompress(Context context, ArrayList<String> files, String zipFile, PostZip postZip)
	{
		this.mContext = context;
		this.callback = postZip;
		this.zipFileName = zipFile;
		// The list is copied, so later changes to the caller's list don't change what gets zipped.
		this.files = new ArrayList<String>(files);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(this.mContext);

		pDialog.setMessage("Zip fájl tömörítése. Kérem várjon...");
		pDialog.setIndeterminate(false);
		pDialog.setMax(this.files.size());
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();

	}
	
	@Override
	protected Boolean doInBackground(Void... args) {
		try  
		{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new 
					BufferedOutputStream(dest));

			byte data[] = new byte[2048];

			for(int i=0; i < files.size(); i++) {
				FileInputStream fi = new FileInputStream(files.get(i));
				origin = new BufferedInputStream(fi, 2048);

				// Entry names are made relative by cutting the external storage path plus base
				// folder 3, so '<storage>/<base>/data/a.db' becomes 'data/a.db'. A path outside
				// that folder keeps its full name.
				ZipEntry entry = new ZipEntry(files.get(i).replace(Environment.getExternalStorageDirectory().toString() + "/" + new MyUtils().getBaseFolderString(3) + "/", ""));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();

				// Publishes the zero-based index of the file just written.
				publishProgress(i);
			}

			out.close(); 
		} catch(Exception e) {
			// Any failure, such as an unreadable file, is reported through MyUtils.singleError,
			// and the task yields false.
			new MyUtils().singleError(mContext, e.getMessage());
			return false;
		}
		
		return true;
	}

	protected void onProgressUpdate(Integer... progress)
	{
		pDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pDialog.dismiss();

		if (this.callback != null)
			this.callback.zipCompressWasSuccesfull(result);
	}

}
