package chihane.utils;

import android.content.Context;
import android.content.pm.PackageManager;

@SuppressWarnings("ALL")
public class App {
	/**
	 * @return 已安装的 versionCode
	 */
	public static int versionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
