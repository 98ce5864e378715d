/*
 * Unpacks a zip file into a target folder on a background thread, behind a progress dialog that
 * can't be cancelled and that counts entries. onPreExecute opens the archive once, only to size
 * the bar. doInBackground makes sure the target folder exists, walks the entries in stream order
 * and writes each file entry that resolves inside the target. onPostExecute closes the dialog and
 * reports to the optional PostZip callback.
 */
package psoft.com.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import psoft.com.tableinventory.MyUtils;

public class ZipExtract extends AsyncTask<Void, Integer, Boolean> {

	private String zipFile;
	private String targetLocation;
	private ProgressDialog pDialog;
	private PostZip callback;
	private Context mContext;

	public interface PostZip {
		public void unzipWasSuccesfull(Boolean result);
	}

	public ZipExtract(Context context, String zipFile, String targetLocation, PostZip postZip)
	{
		this.mContext = context;
		this.callback = postZip;
		this.zipFile = zipFile;
		this.targetLocation = targetLocation;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(this.mContext);

		pDialog.setMessage("Zip fájl kitömörítése. Kérem várjon...");
		pDialog.setIndeterminate(false);
		try {
			ZipFile zip = new ZipFile(zipFile);
			// If the archive can't be opened here, the bar keeps its default maximum and the
			// dialog is still shown; doInBackground then reports the failure to open it.
			pDialog.setMax(zip.size());
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.show();

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (!new MyUtils().dirChecker(targetLocation))
		{
			new MyUtils().singleError(this.mContext, "Nem sikerült létrehozni a kitömörítés főkönyvtárát!");
			return false;
		}
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			int counter = 0;

			byte[] buffer = new byte[8192];
			// Paths are built by plain concatenation, so targetLocation must end with a separator.
			// '/x/out/' plus 'a/b.txt' gives '/x/out/a/b.txt', while '/x/out' plus 'a.txt' gives
			// '/x/outa.txt', which fails the inside-target check and is skipped.
			while ((ze = zin.getNextEntry()) != null) {
				//Entries that would be written outside the target folder are skipped
				boolean bInsideTarget = new File(targetLocation + ze.getName()).getCanonicalPath()
						.startsWith(new File(targetLocation).getCanonicalPath() + File.separator);
				// The entry's parent folder is created first; a name without "/" yields an empty
				// suffix, so the target root itself is checked. A folder entry ("dir/") is only
				// created, as its parent is the folder itself.
				if(bInsideTarget && new MyUtils().dirChecker(targetLocation + ze.getName().substring(0, Math.max(ze.getName().lastIndexOf("/"), 0))) && !ze.isDirectory()){
					FileOutputStream fout = new FileOutputStream(targetLocation + ze.getName());
					try {
						int n;
						// Reads only the current entry; read returns -1 at the end of that entry,
						// not at the end of the archive.
						while ((n = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, n);
						}
					} finally {
						fout.close();
					}
					fout.close();
				}

				// Every entry counts, including folders and skipped ones, so the total matches the
				// entry count used as the bar maximum.
				publishProgress(++counter);

			}
			zin.close();
			return true;

		} catch(Exception e) {
			new MyUtils().singleError(this.mContext, e.getMessage());
		}
		return false;
	}

	protected void onProgressUpdate(Integer... progress)
	{
		pDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pDialog.dismiss();

		if (this.callback != null)
			this.callback.unzipWasSuccesfull(result);
	}

}
