/*
 * Stand-in for Cordova 2.x's DroidGap (served by no registry here): an Activity that shows the
 * splash image, loads the page into appView and lets the page's cordova.exec reach the plugins
 * that res/xml/config.xml names.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {
	public WebView appView;
	private final Map<String, Integer> properties = new HashMap<String, Integer>();
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DroidGap.this.onReceivedError(errorCode, description, failingUrl);
			}
		});
		appView.addJavascriptInterface(new PluginBridge(), "cordovaBridge");
		try {
			XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
					CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
					plugin.cordova = this;
					plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("res/xml/config.xml", e);
		}
	}

	public void setIntegerProperty(String name, int value) {
		properties.put(name, value);
	}

	/** Shows the "splashscreen" image for time ms, then the page. */
	public void loadUrl(final String url, int time) {
		if (properties.containsKey("splashscreen")) {
			ImageView splash = new ImageView(this);
			splash.setImageResource(properties.get("splashscreen"));
			setContentView(splash);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setContentView(appView);
				appView.loadUrl(url);
			}
		}, time);
	}

	/**
	 * Does nothing in this stub, whereas Cordova's DroidGap handles a load error itself, by
	 * loading a configured error page or showing an error dialog.
	 */
	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/** What cordova.js calls: runs the plugin, answers [ok, what it passed to success]. */
	public class PluginBridge {
		@JavascriptInterface
		public String exec(String service, String action, String args) throws Exception {
			CallbackContext callbackContext = new CallbackContext();
			CordovaPlugin plugin = plugins.get(service);
			boolean ok = plugin != null && plugin.execute(action, new JSONArray(args), callbackContext);
			return new JSONArray().put(ok).put(callbackContext.getMessage()).toString();
		}
	}
}
