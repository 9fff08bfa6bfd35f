/*
 * Downloads the file named by the intent's "url" extra into external storage under UpdatePlugin's
 * local apk name, then opens the package installer on it. onHandleIntent runs on the IntentService
 * worker thread, so a failed download posts its toast to the main thread and returns without
 * starting the installer.
 */
package com.example.yugong;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.renvovia.munnadroid.plugin.UpdatePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/*更新服务：下载新版本安装包，然后打开安装界面*/
public class UpdateService extends IntentService {
	/**
	 * Bound to the main looper so the error toast is shown on the UI thread, not the worker
	 * thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same path is written on each run, truncating any earlier download, and is later
		// handed to the installer.
		File file = new File(Environment.getExternalStorageDirectory(), UpdatePlugin.UPDATE_LOCAL_SERVERAPK);
		try {
			InputStream is = new URL(intent.getStringExtra("url")).openStream();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int len;
			// read returns -1 only at end of stream, and only the len bytes it filled are written.
			while ((len = is.read(b)) != -1) {
				fileOutputStream.write(b, 0, len);
			}
			fileOutputStream.close();
			is.close();
		} catch (Exception e) {
			Log.e("更新包下载异常", "" + e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "更新包下载异常", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		// 与 UpdatePlugin.update() 相同：打开安装界面
		Intent install = new Intent(Intent.ACTION_VIEW);
		// Needed because the activity is started from a service, which has no task of its own.
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(install);
	}
}
