/* Stand-in for Cordova 2.x's cordova.js: cordova.exec runs a plugin through DroidGap's bridge. */
var cordova = {
	exec: function (success, fail, service, action, args) {
		var answer = JSON.parse(cordovaBridge.exec(service, action, JSON.stringify(args || [])));
		if (!answer[0]) {
			if (fail) fail("error");
		} else if (answer[1] !== null && success) {
			success(answer[1]);
		}
	}
};
