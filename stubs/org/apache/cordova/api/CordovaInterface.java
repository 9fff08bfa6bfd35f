/* Stand-in for Cordova 2.x (served by no registry here): what a plugin reaches of its host. */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	/**
	 * Cordova's interface declares more methods than this one.
	 */
	Activity getActivity();
}
