/* Stand-in for Cordova 2.x (served by no registry here): keeps what a plugin answers for the page. */
package org.apache.cordova.api;

public class CallbackContext {
	String message;

	public void success(String message) {
		// Only stored here; Cordova sends it to the page.
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
