package com.renvebex.selfiedv.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.jieli.lib.stream.tools.ParseHelper;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.AppInfo;
import com.renvebex.selfiedv.beans.PtpConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtil {

	private static final String TAG = "AppUtil";
	private static final long FAST_CLICK_INTERVAL = 1000;
	private static long lastClickTime = 0;

	public static boolean checkSdkVersionIsAndroidM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * true when the previous call was less than a second ago: the click is to be ignored.
	 */
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * For example 75 gives "01:15" and 3675 gives "01:01:15".
	 */
	public static String secToTime(int time) {
		int hour = time / 3600;
		int minute = time % 3600 / 60;
		int second = time % 60;
		if (hour > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
		}
		return String.format(Locale.US, "%02d:%02d", minute, second);
	}

	public static String getVersionName() {
		PackageInfo packageInfo = getPackageInfo();
		return packageInfo != null ? packageInfo.versionName : "";
	}

	public static int getVersionCode() {
		PackageInfo packageInfo = getPackageInfo();
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	private static PackageInfo getPackageInfo() {
		MainApplication application = MainApplication.getApplication();
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Dbug.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * SSID of the current Wi-Fi without the quotes, or null when there is none.
	 */
	public static String getCurrentWifiSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return null;
		}
		return ssid.replace("\"", "");
	}

	/**
	 * true when the phone is on a camera Wi-Fi. With showTip it then asks the user to connect to
	 * another network.
	 */
	public static boolean checkIfSelfieDvWifi(Context context, boolean showTip) {
		String ssid = getCurrentWifiSSID(context);
		boolean isCameraWifi = ssid != null && ssid.startsWith(PtpConstant.WIFI_CAMERA_PREFIX);
		if (isCameraWifi && showTip) {
			Toast.makeText(context, R.string.connect_other_network, Toast.LENGTH_SHORT).show();
		}
		return isCameraWifi;
	}

	/**
	 * true when the device version text (pref device_version_msg) names the product this app is
	 * for; otherwise the user is told that the camera is not supported.
	 */
	public static boolean compareVersionInfo(Activity activity, MainApplication application, Handler handler) {
		String versionText = PreferencesHelper.getSharedPreferences(application).getString("device_version_msg", null);
		String productType = ParseHelper.parseDeviceVersionText(versionText).getProductType();
		application.setCurrentProductType(productType);
		if (!IConstant.PRODUCT_TYPE.equals(productType)) {
			Toast.makeText(activity, R.string.device_not_supported, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Installed packages; only packageName is filled in.
	 */
	public static ArrayList<AppInfo> getAppInfo(Context context) {
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			AppInfo appInfo = new AppInfo();
			appInfo.packageName = packageInfo.packageName;
			appInfos.add(appInfo);
		}
		return appInfos;
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Bytes in the folders that the drawer's "clear cache" deletes: the device's image and video
	 * folders and the photo cache.
	 */
	public static long getCacheSize() {
		MainApplication application = MainApplication.getApplication();
		String appPath = Environment.getExternalStorageDirectory().getPath() + File.separator
				+ application.getAppName();
		long size = getFolderSize(new File(appPath + File.separator + "cache" + File.separator + "photoCache"));
		if (application.getDeviceUUID() != null) {
			String uuidPath = appPath + File.separator + application.getDeviceUUID();
			size += getFolderSize(new File(uuidPath + File.separator + "image"));
			size += getFolderSize(new File(uuidPath + File.separator + "video"));
		}
		return size;
	}

	private static long getFolderSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	/**
	 * Asks the media scanner to add the file to the system album.
	 */
	public static void refreshSystemAlbum(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * Creates the current device's image, thumb and video folders under the app folder.
	 */
	public static void createAppDownloadDirectory(Activity activity) {
		MainApplication application = MainApplication.getApplication();
		String uuidPath = Environment.getExternalStorageDirectory().getPath() + File.separator
				+ application.getAppName() + File.separator + application.getDeviceUUID();
		String[] names = { "image", "thumb", "video" };
		for (String name : names) {
			File dir = new File(uuidPath + File.separator + name);
			if (!dir.exists() && dir.mkdirs()) {
				Dbug.i(TAG, "mkdirs " + dir.getAbsolutePath());
			}
		}
	}
}
