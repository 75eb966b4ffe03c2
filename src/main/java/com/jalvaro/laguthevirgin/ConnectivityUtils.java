package com.jalvaro.laguthevirgin;

/** SKELETON (issue 7). */
public final class ConnectivityUtils {
	private ConnectivityUtils() {
	}

	public static boolean isConnected() { return true; }
	public static boolean canDownload() { return true; }
}
