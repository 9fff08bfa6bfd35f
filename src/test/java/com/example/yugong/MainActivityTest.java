/*
 * Runs the app under Robolectric against a local HTTP server that plays the update server, and
 * drives each action the page would send through the Cordova bridge. Before each test the server
 * binds a free loopback port, UpdatePlugin is pointed at it, and MainActivity starts from the
 * package's launch intent; after each test the server stops. The server answers the version path
 * with a one-entry JSON list whose verCode comes from serverVerCode, the apk path with fixed
 * bytes, and anything else with 404. Tests lower serverVerCode or stop the server between calls to
 * see how the plugin's answers change.
 */
package com.example.yugong;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.renvovia.munnadroid.plugin.UpdatePlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.apache.cordova.DroidGap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/* Each job from its start: the launcher starts MainActivity, the page calls UpdatePlugin through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Body served for the apk path; the download test compares the saved file with it byte for
	 * byte.
	 */
	static final byte[] APK = "PK new apk".getBytes(UTF_8);
	static final String SHIPPED_SERVER_URL = UpdatePlugin.UPDATE_SERVER_URL;
	HttpServer server;
	String serverUrl;
	/**
	 * Server version code; 2 is above the installed code 1 that getVersion reports, so an update
	 * is offered until a test sets this to 1.
	 */
	int serverVerCode = 2;
	MainActivity activity;
	DroidGap.PluginBridge bridge;

	@Before
	public void startServerAndApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build serverUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/yugong/version.txt")
					? ("[{\"verCode\":\"" + serverVerCode + "\",\"verState\":\"must\",\"verName\":\"2.0\",\"verDesc\":\"修复问题\"}]").getBytes(UTF_8)
					: path.equals("/yugong/yugong.apk") ? APK : null;
			// A length of -1 means no body is sent, which is the 404 case.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		UpdatePlugin.setUpdateServerURL(serverUrl);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.yugong");
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The object MainActivity's WebView exposes as cordovaBridge; tests call it as the page's
		// JavaScript would.
		bridge = (DroidGap.PluginBridge) shadowOf(activity.appView).getJavascriptInterface("cordovaBridge");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs an UpdatePlugin action with no arguments and returns the bridge's JSON answer, [ok,
	 * text passed to success].
	 */
	String exec(String action) throws Exception {
		return bridge.exec("UpdatePlugin", action, "[]");
	}

	@Test
	public void startShowsSplashThenPage() {
		ImageView splash = (ImageView) shadowOf(activity).getContentView();
		assertEquals(R.drawable.xldph, shadowOf(splash.getDrawable()).getCreatedFromResId());
		assertSame(activity.appView, MainActivity.wvGlobal);
		assertEquals("yugong.apk", UpdatePlugin.UPDATE_LOCAL_SERVERAPK);
		assertEquals("1.0", UpdatePlugin.BUSINESS_VERSION);
		assertEquals("yugong/version.txt", UpdatePlugin.UPDATE_SERVER_VERSION_TXT);
		assertEquals("yugong/yugong.apk", UpdatePlugin.UPDATE_SERVER_NEW_APK);
		assertTrue(SHIPPED_SERVER_URL.startsWith("https://"));

		// The page is loaded after a delay between 4900 and 5000 ms: at 4900 nothing is loaded,
		// and the next 100 ms reach it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(activity.appView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertSame(activity.appView, shadowOf(activity).getContentView());
		assertEquals("file:///android_asset/www/app.html", shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorAsksToCheckNetwork() {
		shadowOf(activity.appView).getWebViewClient().onReceivedError(activity.appView,
				WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "file:///android_asset/www/app.html");
		assertEquals("请检查网络连接。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkComparesServerVersionWithInstalled() throws Exception {
		// Server code 2 against installed code 1 gives "true" and server code 1 gives "false";
		// with the server stopped Check also answers "false" but shows an error toast.
		assertEquals("[true,\"true\"]", exec("Check"));
		serverVerCode = 1;
		assertEquals("[true,\"false\"]", exec("Check"));
		server.stop(0);
		assertEquals("[true,\"false\"]", exec("Check"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法获取更新信息:"));
	}

	@Test
	public void getVersionGivesInstalledCodeAndServerState() throws Exception {
		// An available update gives the installed code and the server's verState, "1,must";
		// otherwise the answer is "false".
		assertEquals("[true,\"1,must\"]", exec("getVersion"));
		serverVerCode = 1;
		assertEquals("[true,\"false\"]", exec("getVersion"));
	}

	@Test
	public void updateAsksThenStartsDownload() throws Exception {
		exec("Update");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// The message holds both name and code pairs, installed 1.0/1 and server 2.0/2, and the
		// server's verDesc.
		assertTrue(message, message.contains("1.0 Code:1") && message.contains("2.0 Code:2") && message.contains("修复问题"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(serverUrl + "yugong/yugong.apk", shadowOf(activity).getNextStartedService().getStringExtra("url"));

		serverVerCode = 1;
		exec("Update");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已是最新版本，无需更新"));
	}

	@Test
	public void mustUpdateStartsDownload() throws Exception {
		exec("MustUpdate");
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals("com.example.yugong.UpdateService", intent.getAction());
		assertEquals(serverUrl + "yugong/yugong.apk", intent.getStringExtra("url"));
		assertEquals("开始下载更新文件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notUpdateFinishesAndExitsWithZero() throws Exception {
		// An array so the anonymous SecurityManager can record the code; -1 means exit was never
		// called.
		int[] status = {-1};
		// Turns System.exit into a SecurityException so the test JVM keeps running;
		// checkPermission is empty so the finally block may still remove this manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			exec("NotUpdate");
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, status[0]);
	}

	@Test
	public void updateServiceDownloadsApkAndOpensInstaller() throws Exception {
		exec("MustUpdate");
		// Runs the service synchronously on the intent MustUpdate started, so it downloads from
		// the local server.
		Robolectric.buildIntentService(UpdateService.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
		File apk = new File(Environment.getExternalStorageDirectory(), "yugong.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void updateServiceReportsFailedDownload() {
		// The server answers this path with 404, so opening the stream fails and the error branch
		// runs.
		Intent intent = new Intent("com.example.yugong.UpdateService").putExtra("url", serverUrl + "yugong/missing.apk");
		Robolectric.buildIntentService(UpdateService.class, intent).create().handleIntent();
		// The toast is posted to the main looper, so the looper must be idled before it shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("更新包下载异常", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void explicitIntentResolvesDeclaredService() {
		Intent intent = UpdatePlugin.getExplicitIntent(activity, new Intent("com.example.yugong.UpdateService"));
		assertEquals(new ComponentName("com.example.yugong", "com.example.yugong.UpdateService"), intent.getComponent());
		// An action that no component declares gives null.
		assertNull(UpdatePlugin.getExplicitIntent(activity, new Intent("com.example.yugong.Nothing")));
	}
}
