/*
 * Checks the device's active network through ConnectivityManager. `available` asks whether a
 * network is available, and `connected` asks whether one is connected.
 */
package chihane.utils;

import android.content.Context;
import android.net.ConnectivityManager;

@SuppressWarnings("ALL")
public class Network {
	public static boolean available(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, reported as null, gives false. The network info is fetched twice,
		// once for the null check and once for the query.
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isAvailable();
	}

	public static boolean connected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnected();
	}
}
