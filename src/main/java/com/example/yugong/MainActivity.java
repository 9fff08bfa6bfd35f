/*
 * Boots the Cordova web app. It shows a splash image, loads the bundled page after a delay, and
 * shares the WebView through a static field. It then copies update names from string resources
 * into UpdatePlugin's static fields, so later plugin calls build their URLs from them.
 */
package com.example.yugong;

import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;
import android.widget.Toast;

import com.renvovia.munnadroid.plugin.UpdatePlugin;

import org.apache.cordova.DroidGap;

/*为主活动类，也是首页，实际为引导页，在这里通过唯一的这个建立cordva页面*/
public class MainActivity extends DroidGap {
	/**
	 * Set in onCreate, so it is null before that.
	 */
	public static WebView wvGlobal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置欢迎页图片
		super.setIntegerProperty("splashscreen", R.drawable.xldph);
		// 引导页延迟时间
		super.loadUrl("file:///android_asset/www/app.html", 5000);
		// 全局的WebView，用于页面的刷新和跳转
		MainActivity.wvGlobal = this.appView;
		// 更新相关

		UpdatePlugin.UPDATE_LOCAL_SERVERAPK = this.getString(R.string.update_local_appname);
		UpdatePlugin.BUSINESS_VERSION = this.getString(R.string.business_version);
		// Both server paths are relative, and the plugin prefixes them with UPDATE_SERVER_URL; for
		// example, folder "up" and file "v.txt" give "up/v.txt".
		UpdatePlugin.UPDATE_SERVER_VERSION_TXT = this.getString(R.string.update_server_folder) + "/" + this.getString(R.string.update_server_version_txt);
		UpdatePlugin.UPDATE_SERVER_NEW_APK = this.getString(R.string.update_server_folder) + "/" + this.getString(R.string.update_server_appname);

		// With penaltyLog only, disk and network use on this thread is logged but not fatal.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().build());

	}

	// 无网络连接的状态页显示
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		Toast.makeText(this.getApplicationContext(), "请检查网络连接。",
				Toast.LENGTH_LONG).show();
	}
}
