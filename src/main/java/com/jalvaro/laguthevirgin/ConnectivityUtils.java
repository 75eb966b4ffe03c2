/*
 * Tells whether the device has an active connected network, and finds the application Context by
 * reflection so that callers need none. canDownload simply delegates to isConnected.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for code that has no Context at hand. */
public final class ConnectivityUtils {
	private ConnectivityUtils() {
	}

	public static boolean isConnected() {
		final Context app = ConnectivityUtils.application();
		if (app == null) {
			// Unknown: a download is tried and reports its own error
			return true;
		}
		// No active network info means no network at all, which counts as disconnected.
		final NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static boolean canDownload() {
		return ConnectivityUtils.isConnected();
	}

	/**
	 * The process's Application, from the framework's ActivityThread: it exists as soon as the
	 * process runs any component, a service started alone included.
	 */
	private static Context application() {
		try {
			// Any reflection failure, such as the class or method being absent, gives null, which
			// isConnected then treats as connected.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
