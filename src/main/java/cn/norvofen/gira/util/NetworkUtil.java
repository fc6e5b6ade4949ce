/*
 * Reports the type of the device's active network as the ConnectivityManager type constant. It
 * returns -1 when the connectivity service cannot be obtained or no network is active.
 */
package cn.norvofen.gira.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 网络访问工具
 * 
 */
public class NetworkUtil {
	
	private static final String TAG = NetworkUtil.class.getSimpleName();
	
	/**
	 * 获取当前网络类型
	 * @param context
	 * @return the active network type, or -1 if none is available
	 */
	public static int getNetworkType(Context context) {
		// -1 is left in place on both failure paths below.
		int networkType = -1;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			Log.w(TAG, "couldn't get connectivity manager");
		} else {
			NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
			if (activeInfo == null) {
				Log.v(TAG, "network is not available");
			} else {
				networkType = activeInfo.getType();
				Log.d(TAG, "Download Network Type = " + networkType);
			}
		}
		return networkType;
	}
}
