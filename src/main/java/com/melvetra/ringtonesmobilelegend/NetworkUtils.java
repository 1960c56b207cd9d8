package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks. They read the application context
 * (RingtonesApplication.appContext), so callers pass no Context.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when some network is active and connected.
	 */
	public static boolean isConnected() {

		final NetworkInfo info = activeNetworkInfo();

		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public static boolean isWifi() {

		final NetworkInfo info = activeNetworkInfo();

		return	info != null &&
				info.isConnected() &&
				info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetworkInfo() {

		// This reads RingtonesApplication.appContext, so that field must be set before the first
		// check.
		final ConnectivityManager manager = (ConnectivityManager)
			RingtonesApplication.appContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// With no ConnectivityManager, both checks report no connection instead of throwing.
		return manager != null? manager.getActiveNetworkInfo() : null;
	}
}
