package psoft.com.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import psoft.com.tableinventory.MyUtils;
import psoft.com.tableinventory.R;

/**
 * Checks on a background thread, right from the constructor, whether url + apkName on the
 * server is a newer build of this app. The apk is downloaded to the app's external files folder
 * (or Download on the external storage) and its versionCode and package name are compared with
 * the installed ones. If it is newer, the user is asked first when bAsk is true, then the system
 * installer is started through the FileProvider. Otherwise, or on any error, nothing is shown
 * and the downloaded file is deleted.
 */
public class UpdateApp {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	private Context mContext;
	private boolean bAsk;
	private String url;
	private String apkName;
	private File apkFile;

	public UpdateApp(Context context, boolean bAsk, String url, String apkName)
	{
		this.mContext = context;
		this.bAsk = bAsk;
		this.url = url;
		this.apkName = apkName;

		// The check starts here. The object only has to be constructed.
		new CheckTask().execute();
	}

	/*
	  result: versionName (or versionCode) of the newer apk, null when there is nothing to install
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Null when external storage is unavailable, hence the Download fallback.
				File folder = mContext.getExternalFilesDir(null);
				if (folder == null)
					folder = new File(Environment.getExternalStorageDirectory(), "Download");
				if (!new MyUtils().dirChecker(folder.toString()))
					throw new IOException("Nem sikerült létrehozni a mappát: " + folder);

				// Kept in a field so the installer and deleteApk can reach the file after the
				// task.
				apkFile = new File(folder, apkName);
				DownloadAFile.downloadToFile(url + apkName, apkFile, null);

				PackageManager pm = mContext.getPackageManager();
				PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
				if (archiveInfo == null)
					throw new IOException("Nem olvasható apk: " + apkName);
				// An apk of another package is never offered, even with a higher version.
				if (!mContext.getPackageName().equals(archiveInfo.packageName))
					throw new IOException("Más alkalmazás apk-ja: " + archiveInfo.packageName);

				PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
				long serverVersion = versionCodeOf(archiveInfo);
				long localVersion = versionCodeOf(installedInfo);
				Log.i(mContext.getResources().getString(R.string.app_name),
						"Alkalmazás verzió: szerver " + serverVersion + ", telepített " + localVersion);

				// Returns before deleteApk, so only a newer apk stays on disk for installation.
				if (serverVersion > localVersion)
					return archiveInfo.versionName != null ? archiveInfo.versionName : String.valueOf(serverVersion);
			} catch (Exception ex) {
				Log.e(mContext.getResources().getString(R.string.app_name), "Frissítés ellenőrzési hiba! " + ex.getMessage());
			}

			deleteApk();
			return null;
		}

		@Override
		protected void onPostExecute(String newVersion) {
			if (newVersion == null)
				return;

			if (!bAsk) {
				startInstaller();
				return;
			}

			// No dialog is shown for a finishing activity. The downloaded apk is removed instead.
			if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
				deleteApk();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.app_name))
					.setMessage("Új verzió érhető el (" + newVersion + "). Telepíted most?")
					.setCancelable(false)
					.setPositiveButton("Igen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							startInstaller();
						}
					})
					.setNegativeButton("Nem", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							deleteApk();
						}
					});
			builder.create().show();
		}
	}

	@SuppressWarnings("deprecation")
	private static long versionCodeOf(PackageInfo info) {
		// From Android P the long code also carries the major version. The int field is used only
		// below P.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return info.getLongVersionCode();
		return info.versionCode;
	}

	private void startInstaller() {
		try {
			// The authority has to match a FileProvider declared for this app, and that provider
			// must expose apkFile's folder.
			Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, APK_MIME_TYPE);
			// The read grant lets the installer open the content URI. NEW_TASK is needed when the
			// context is not an Activity.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception ex) {
			// On failure the apk stays on disk and the user sees an error.
			Log.e(mContext.getResources().getString(R.string.app_name), "Nem sikerült elindítani a telepítést! " + ex.getMessage());
			new MyUtils().singleError(mContext, "Nem sikerült elindítani a telepítést!");
		}
	}

	private void deleteApk() {
		if (apkFile != null && apkFile.exists())
			apkFile.delete();
	}
}
