/*
 * Asks the user to update, then downloads the package from the given URL on a background thread
 * into update.apk in the app files directory. A non-cancelable progress dialog stays up during the
 * download and is dismissed on the main thread through a main-looper Handler. On success the file
 * is opened with an install intent; on any exception a network-error toast appears instead.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.ht.R;

/**
 * 版本更新：提示、下载安装包到应用文件目录，然后交给安装程序。
 */
public class UpdateManager {

	private static final String APK_NAME = "update.apk";

	private Context context;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void showNoticeDialog(final String apkUrl) {
		new AlertDialog.Builder(context).setTitle(R.string.find_new_version).setMessage(R.string.update_download)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download(apkUrl);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void download(final String apkUrl) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.update_downloading));
		// Not cancelable, so the user cannot dismiss the dialog while the thread is still writing
		// the file.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// The fixed name means each download overwrites the previous file.
				File file = new File(context.getFilesDir(), APK_NAME);
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					file.setReadable(true, false); // the installer runs as another app
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean done = ok;
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (done) {
							install(file);
						} else {
							Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets startActivity work even when the stored context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
