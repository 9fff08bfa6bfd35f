/*
 * Handles Cordova actions for app self-update. execute dispatches on the action string. The check,
 * version and dialog paths each call getServerVer, which reads a one-line JSON array from the
 * server into the instance fields newVerCode, newVerName, newVerDesc and VersionState; later steps
 * read those fields, so the fetch must succeed first. The server code is compared with the
 * installed versionCode, and a larger server code means an update. The APK is fetched either by an
 * update service started with an intent carrying its URL, or by downFile on a worker thread that
 * posts to handlers which open the installer.
 */
package com.renvovia.munnadroid.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 更新插件：检查服务器版本并启动更新服务
 * 
 */
public class UpdatePlugin extends CordovaPlugin {
	
	/**
	 * File name under the external storage root, shared by downFile (which writes it) and update
	 * (which opens it).
	 */
	public static String UPDATE_LOCAL_SERVERAPK = "sample.apk";
	/**
	 * The relative paths are appended directly, so this base needs a trailing "/" before the
	 * folder name, as the default has.
	 */
	public static String UPDATE_SERVER_URL = "https://www.sample.example/"; 
	// 由 MainActivity 从资源中设置
	public static String UPDATE_SERVER_NEW_APK = "";
	public static String UPDATE_SERVER_VERSION_TXT = "";
	public static String BUSINESS_VERSION = "";
	
	/**
	 * execute matches these with equals, so the action names are case-sensitive.
	 */
	public static String Check_String= "Check";
	public static String Update_String= "Update";
	public static String GetVersion_String= "getVersion";
	public static String MustUpdate = "MustUpdate";
	public static String NotUpdate = "NotUpdate";
	
	  String newVerName = "";
	  String newVerDesc = "";
	  /**
	   * Stays -1 until getServerVer succeeds.
	   */
	  int newVerCode = -1;

	ProgressDialog pd = null;
	/**
	 * The server's verState, returned by getVersion after the local code.
	 */
	String VersionState = "";
	/**
	 * 设置更新服务器地址
	 * 
	 */
	public static void setUpdateServerURL(String server_url) {
		// Static, so it changes the base for every instance and every later fetch.
		UPDATE_SERVER_URL = server_url;
	}
	
	Handler handler = new Handler() {
		// Receives the message posted by down after a download finishes, closes the progress
		// dialog and launches the installer.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.cancel();
			update();
		}
	};	Handler handlerCancel = new Handler() {
		// Receives the message posted by downCancel when downFile fails, closes the progress
		// dialog and shows an error toast.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.cancel();
			Toast.makeText(cordova.getActivity().getApplicationContext(),
					"更新包下载异常", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Returns true once any branch completes, including unmatched actions; any Throwable raised
	 * inside is swallowed and false is returned.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		try {
			Runnable DoUpdateVersion = new Runnable() {

				@Override
				public void run() {
					updateVersion();
				}
			};

			// Replies with the strings "true" or "false", not booleans; "false" also covers an
			// unreachable server.
			if (action.equals(Check_String)) {
				if(checkVersion()){
					callbackContext.success("true");
				}else{
					callbackContext.success("false");
				}
			} else if (action.equals(Update_String)) {
				// Runs on the UI thread because updateVersion shows a toast or a dialog; no reply
				// is sent to callbackContext.
				cordova.getActivity().runOnUiThread(
						DoUpdateVersion);
			} else if (action.equals(GetVersion_String)) {

				// The server is read twice here, and the second read refreshes the fields before
				// replying. Example: local code 3 with server verState "x" replies "3,x".
				if(checkVersion()){
					int verCodeLocal = this.getVerCode(cordova.getActivity());
					if(getServerVer()){
						callbackContext.success(""+verCodeLocal+","+VersionState);
					}else{
						callbackContext.success("false");
					}
				}else{
					callbackContext.success("false");
				}
				
			} else if (action.equals(MustUpdate)) {
				
				// Starts the update service by action and package, passing the full APK URL as the
				// "url" extra; no reply is sent.
				Intent mIntent = new Intent();
			     mIntent.setAction("com.example.yugong.UpdateService");
			     mIntent.setPackage("com.example.yugong");
			     mIntent.putExtra("url",
							UPDATE_SERVER_URL + UPDATE_SERVER_NEW_APK);
					cordova.getActivity().startService(mIntent);
					
					Toast.makeText(cordova.getActivity().getApplicationContext(),
							"开始下载更新文件", Toast.LENGTH_SHORT).show();
					Log.i("更新开始","2");
			} else if (action.equals(NotUpdate)) {
				// Closes the activity and then ends the whole process.
				cordova.getActivity().finish();
				System.exit(0);	    
			}
			return true;
		} catch (Throwable e) {
			
		}

		return false;
	}

	public void updateVersion() {
		// 1、获取服务器的最新版本参数newVerName，newVerCode
		if (getServerVer()) {

			// 2、获取本地版本信息localVerName，localVerCode
			int verCodeLocal = this.getVerCode(cordova.getActivity());
			// A strict comparison, so equal codes count as up to date.
			if (newVerCode > verCodeLocal) {
				// 2.1、如果比本地的大，提示更新
				this.doNewVersionUpdate();
			} else {
				// 2.2、否则提示当前已经是最新了
				this.notNewVersionUpdate();
			}
		}
	}

	// 检测是否需要版本更新
	public boolean checkVersion() {
		if (getServerVer()) {
			int verCodeLocal = this.getVerCode(cordova.getActivity());
			Log.i("VerBendi", verCodeLocal + "");
			// Example: server 5 and local 4 return true, while 4 and 4 return false. A local -1
			// from a failed lookup makes any non-negative server code look newer.
			if (newVerCode > verCodeLocal) {
				// 2.1、如果比本地的大，需要更新
				return true;
			} else {
				// 2.2、否则当前已经是最新了
				return false;
			}

		}else{
			return false;
		}
	}

	/**
	 * 
	 * getVerCode(获取版本号)
	 * 
	 * @param context
	 * @return 返回类型 int
	 */
	public int getVerCode(Context context) {
		// Stays -1 when the package lookup throws.
		int verCode = -1;
		try {
			String packName = context.getPackageName();
			verCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}
		return verCode;
	}

	/**
	 * 
	 * getVerName(获取版本名称)
	 * 
	 * @param context
	 * @return 返回类型 String
	 */
	public String getVerName(Context context) {
		String verName = "";
		try {
			String packName = context.getPackageName();
			verName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本名称获取异常", e.getMessage());
		}
		return verName;
	}


	/**
	 * 
	 * getServerVer(获取服务器版本号)
	 * 
	 * @return 返回类型 boolean
	 */
	public boolean getServerVer() {
		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(UPDATE_SERVER_URL + UPDATE_SERVER_VERSION_TXT);
			httpConnection = (HttpURLConnection) url
					.openConnection();
			httpConnection.connect();
			InputStreamReader reader = new InputStreamReader(
					httpConnection.getInputStream());
			BufferedReader bReader = new BufferedReader(reader);
			// Only the first line is read, so the whole JSON array must sit on one line; element 0
			// needs the string fields verCode, verState, verName and verDesc.
			String jsonStr = bReader.readLine();
			bReader.close();
			JSONArray jsonArry = new JSONArray(jsonStr);

			JSONObject jsonobj = jsonArry.getJSONObject(0);
			// A non-numeric verCode throws here and ends in the catch below, returning false;
			// fields already assigned by an earlier step keep their new values.
			newVerCode = Integer.parseInt(jsonobj.getString("verCode"));
			VersionState = jsonobj.getString("verState");
			newVerName = jsonobj.getString("verName");
			newVerDesc=jsonobj.getString("verDesc");
			Log.i("verServer", newVerCode + "");
			return true;
		} catch (Exception e) {
			// Any failure, whether network, JSON or parsing, shows a toast with the exception
			// message and returns false.
			Toast.makeText(cordova.getActivity().getApplicationContext(),
					"无法获取更新信息:" + e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.i("Web Console", "无法获取更新信息:" + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, so the connection is released after both success and failure.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

	}

	/**
	 * 
	 * notNewVersionUpdate(提示已是最新版本)
	 * 
	 * @return 返回类型 void
	 */
	public void notNewVersionUpdate() {
		int verCode = this.getVerCode(cordova.getActivity());
		String verName = this.getVerName(cordova.getActivity());
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append("\n已是最新版本，无需更新");
		Toast.makeText(cordova.getActivity().getApplicationContext(), sb.toString(),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * doNewVersionUpdate(更新版本说明)
	 * 
	 * @return 返回类型 void
	 */
	public void doNewVersionUpdate() {
		
		int verCode = this.getVerCode(cordova.getActivity());
		String verName = this.getVerName(cordova.getActivity());
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append("\r\n发现版本：");
		sb.append(newVerName);
		sb.append(" Code:");
		sb.append(newVerCode);
		sb.append("\r\n更新内容：");
		sb.append(newVerDesc);
		sb.append("\r\n是否更新");
		// The positive button starts the same update service as MustUpdate, while the negative
		// button only dismisses the dialog.
		Dialog dialog = new AlertDialog.Builder(cordova.getActivity())
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								Log.i("更新路径",  UPDATE_SERVER_URL
										+ UPDATE_SERVER_NEW_APK);
								
								   Intent mIntent = new Intent();
								     mIntent.setAction("com.example.yugong.UpdateService");
								     mIntent.setPackage("com.example.yugong");
								     mIntent.putExtra("url",
												UPDATE_SERVER_URL + UPDATE_SERVER_NEW_APK);
										cordova.getActivity().startService(mIntent);
										
										Toast.makeText(cordova.getActivity().getApplicationContext(),
												"开始下载更新文件", Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Streams the response body on a new thread in 1024-byte chunks into the external storage
	 * file, overwriting any earlier copy, then signals handler on success or handlerCancel on any
	 * exception.
	 */
	public void downFile(final String url) {
		Log.i("版本号获取", "update:" + url);
		pd.show();
		
		
		
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
	
						File file = new File(
								Environment.getExternalStorageDirectory(),UPDATE_LOCAL_SERVERAPK);
	
						fileOutputStream = new FileOutputStream(file);
	
						byte[] b = new byte[1024];
						int len;
						while ((len = is.read(b)) != -1) {
							fileOutputStream.write(b,0,len);
						}
						
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (Exception e) {
					downCancel();
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Posts an empty message from a short-lived thread, and handlerCancel does the UI work.
	 */
	public void downCancel() {
		new Thread() {
			public void run() {
				Message message = handlerCancel.obtainMessage();
				handlerCancel.sendMessage(message);
				
			}
		}.start();
	}
	/**
	 * Posts an empty message from a short-lived thread, and handler does the UI work.
	 */
	public void down() {
		new Thread() {
			public void run() {
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
				
			}
		}.start();
	}

	public void update() {
		// Opens the saved file with the APK MIME type so the package installer handles it;
		// NEW_TASK is set for the launch.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), UPDATE_LOCAL_SERVERAPK)),
				"application/vnd.android.package-archive");
		cordova.getActivity().startActivity(intent);
	}
	
	
	
	
	
	
	/**
	 * Turns an implicit service intent into an explicit copy naming the resolved component. It
	 * returns null unless exactly one service matches, so both zero and several matches give null.
	 */
	public static Intent getExplicitIntent(Context context, Intent mintent){
		PackageManager pManager = context.getPackageManager();
		List<ResolveInfo> list = pManager.queryIntentServices(mintent, 0);
		if(null!=list&&list.size()==1){
		  ResolveInfo info = list.get(0);
		  String pName = info.serviceInfo.packageName;
		  String cName = info.serviceInfo.name;
		  ComponentName comp = new ComponentName(pName, cName);
		  Intent intent = new Intent(mintent);
		  intent.setComponent(comp);
		  return intent;
		}
		return null;
		}

}
