/*
 * Checks a server for a newer app version and tells the user through a dialog or a notification.
 * Each static entry point adds a headless instance of this fragment whose arguments carry the
 * notice type, the automatic or manual mode and the server address; onAttach reads them and posts
 * the app id to that address. The reply is parsed into UpdateMessage and compared by version code
 * with the installed package, after which showDialog hands over to UpdateDialog or
 * showNotification arms a pending start of DownloadService. The static isPressed flag blocks a
 * second dialog check until the reply or error arrives.
 */
package com.renvebex.common.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvebex.common.http.NetworkCallBack;
import com.renvebex.common.http.VolleyManager;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.NetworkUtils;
import com.renvebex.selfiedv.util.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class UpdateChecker extends Fragment {
	/** 放升级服务器url的key */
	private static final String APP_UPDATE_SERVER_URL = "app_update_server_url";

	/**
	 * Intent extra key and values that DownloadService reads to choose between the app package and
	 * firmware paths.
	 */
	public static final String DOWNLOAD_STYLE = "download_style";
	public static final String DOWNLOAD_STYLE_APK = "download_style_apk";
	/** 更新固件 */
	public static final String DOWNLOAD_STYLE_FIRMWARE = "download_style_firmware";

	private static final String TAG = "UpdateChecker";
	private static final int NOTICE_DIALOG = 1;
	private static final int NOTICE_NOTIFICATION = 2;

	private int mUpdateState;
	private int mTypeOfNotice;
	private FragmentActivity mContext;
	/**
	 * These keys name both the fragment arguments and the DownloadService extras; the latter are
	 * read there by the literal strings address, version and apkSize, so the values must stay
	 * equal.
	 */
	public static final String UPDATE_STATE = "updateState";
	public static final String APK_VERSION_NAME = "version";
	public static final String APK_DOWNLOAD_URL = "address";
	public static final String APK_FILE_SIZE = "apkSize";
	public static final String APK_UPDATE_CONTENT = "whatsnew";
	private static final String NOTICE_TYPE_KEY = "type";
	public static final int AUTO_UPDATE = 11;// 自动更新
	public static final int MANUAL_UPDATE = 12;// 手动更新
	/**
	 * Set by the two dialog entry points and cleared in both request callbacks, so a second check
	 * is ignored while one is in flight.
	 */
	public static boolean isPressed = false;// 避免弹出多个dialog

	/**
	 * Adds a fragment with no view and no tag; its onAttach starts the check, so nothing more is
	 * needed from the caller.
	 */
	public static void checkForAutoUpdate(final FragmentActivity context, String appUpdateUrl) {
		if (isPressed == false) {
			isPressed = true;
			FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
			UpdateChecker checker = new UpdateChecker();

			Bundle args = new Bundle();
			args.putInt(NOTICE_TYPE_KEY, NOTICE_DIALOG);
			args.putInt(UPDATE_STATE, AUTO_UPDATE);
			args.putString(APP_UPDATE_SERVER_URL, appUpdateUrl);
			checker.setArguments(args);
			transaction.add(checker, null).commit();
		}
	}

	public static void checkForManualUpdate(final FragmentActivity context, String appUpdateUrl) {
		if (isPressed == false) {
			isPressed = true;
			FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
			UpdateChecker checker = new UpdateChecker();

			Bundle args = new Bundle();
			args.putInt(NOTICE_TYPE_KEY, NOTICE_DIALOG);
			args.putInt(UPDATE_STATE, MANUAL_UPDATE);
			args.putString(APP_UPDATE_SERVER_URL, appUpdateUrl);
			checker.setArguments(args);
			transaction.add(checker, null).commit();
		}
	}

	/**
	 * Unlike the dialog entry points, this one does not read or set isPressed, so notification
	 * checks can overlap.
	 */
	public static void checkForNotification(FragmentActivity context, String appUpdateUrl) {
		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
		UpdateChecker checker = new UpdateChecker();

		Bundle args = new Bundle();
		args.putInt(NOTICE_TYPE_KEY, NOTICE_NOTIFICATION);
		args.putString(APP_UPDATE_SERVER_URL, appUpdateUrl);
		args.putInt(UPDATE_STATE, AUTO_UPDATE);
		checker.setArguments(args);
		transaction.add(checker, null).commit();
	}

	/**
	 * Starts the network check as soon as the fragment is attached, which requires the host to be
	 * a FragmentActivity for the cast and needs the arguments set by one of the static entry
	 * points.
	 */
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (FragmentActivity) activity;
		Bundle args = getArguments();
		mTypeOfNotice = args.getInt(NOTICE_TYPE_KEY);
		mUpdateState = args.getInt(UPDATE_STATE);
		// 应用升级url地址
		String appUpdateUrl = args.getString(APP_UPDATE_SERVER_URL);
		// 执行升级检测
		checkForUpdates(appUpdateUrl);
	}

	private void checkForUpdates(String appUpdateUrl) {
		// 下载升级的配置文件
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "selfieDV");
		// Posts the fixed app id as a form parameter; the reply is expected to be JSON matching
		// UpdateMessage.
		VolleyManager.stringRequestUsePost(appUpdateUrl, params, new NetworkCallBack<String>() {
			@Override public void onResponse(String result) {
				Dbug.e(TAG, "result: " + result);
				// Cleared before parsing so a malformed reply still allows the next check.
				isPressed = false;
				UpdateMessage updateMsg = null;
				Gson gson = new Gson();
				if (result != null && !TextUtils.isEmpty(result)) {
					try {
						// A reply that Gson cannot parse leaves updateMsg null and falls through
						// to the no-version toast below.
						updateMsg = gson.fromJson(result, UpdateMessage.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (updateMsg == null) {
					// The reply can arrive after the fragment has been detached, when getActivity
					// and getString are no longer usable.
					if (isAdded())
						Toast.makeText(getActivity(), getString(R.string.no_version_callback), Toast.LENGTH_LONG).show();
				} else {
					// Replies for another app id are ignored without any message.
					if (updateMsg != null && updateMsg.getAppid().equals("selfieDV")) {
						parseJson(updateMsg);
					}
				}

			}

			@Override public void onErrorResponse(VolleyError error) {
				// Automatic and notification checks fail silently; only a manual check reports the
				// network error.
				if (isAdded() && mUpdateState == MANUAL_UPDATE) {
					Toast.makeText(getActivity(), getString(R.string.ftp_socket_err), Toast.LENGTH_LONG).show();
				}

				isPressed = false;
			}
		});
	}

	// 解析服务器接口,获取更新内容
	private void parseJson(UpdateMessage updateMsg) {
		float apkFileSize;
		String apksize = updateMsg.getSize();
		if (TextUtils.isEmpty(apksize)) {
			apkFileSize = 0.0f;
		} else {
			// Drops the trailing letter of the size string, e.g. 1.8F becomes 1.8 megabytes.
			apkFileSize = Float.parseFloat(apksize.substring(0, apksize.length() - 1));// 去掉最后一个字母F
		}
		String apkUpdateMsg = updateMsg.getZh_CN();
		// The download address is a fixed base followed by the server's versionpath.
		String apkUrl = "http://update-server.example/version/lastest/" + updateMsg.getVersionpath();
		String serverVersionName = updateMsg.getVersionname();
		int serverVersionCode = updateMsg.getVersioncode();
		int localVersionCode = 0;

		try {
			// If this lookup fails the local code stays 0, so any positive server code counts as
			// newer.
			localVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// E.g. server code 15 against local code 12 gives 3, a newer version; equal or lower codes
		// go to the up-to-date branch.
		if ((serverVersionCode - localVersionCode) > 0) {
			// new version available
			if (mTypeOfNotice == NOTICE_NOTIFICATION) {
				// check the network, only notify when user in a wireless
				// network
				if (NetworkUtils.checkNetWorkType(getActivity()) == NetworkUtils.NETWORK_WIFI) {
					// Notifications are only raised on a Wi-Fi connection; on other networks
					// nothing is shown.
					showNotification(apkUpdateMsg, apkUrl, apkFileSize);
				}
			} else if (mTypeOfNotice == NOTICE_DIALOG) {
				// An automatic check stays silent when the server's version name equals the one
				// saved by UpdateDialog's ignore checkbox; the default 0 applies before anything
				// has been saved.
				if (mUpdateState == AUTO_UPDATE
						&& !serverVersionName.equals(PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
								.getString("not_tips_version_name", "0"))) {
					showDialog(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize, AUTO_UPDATE);
				} else if (mUpdateState == MANUAL_UPDATE) {
					showDialog(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize, MANUAL_UPDATE);
				}
			}
		} else if ((serverVersionCode - localVersionCode) <= 0) {
			// 本地是最新版本了
			if (mTypeOfNotice == NOTICE_DIALOG && mUpdateState == MANUAL_UPDATE) {
				// The up-to-date toast is only for manual dialog checks and only while the
				// fragment is still attached.
				if (isAdded()) {
					Toast.makeText(mContext.getApplicationContext(), getResources().getString(R.string.isNewVersionNow), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/** displays the dialog when a new update available */
	public void showDialog(String updateMsg, String downLoadUrl, String versionName, float apkFileSize, int autoUpdate) {
		UpdateDialog dialog = UpdateDialog.newInstance(versionName, updateMsg, downLoadUrl, apkFileSize, autoUpdate);
		// commitAllowingStateLoss lets the dialog be added from the network callback even after
		// the activity state was saved, where a plain commit would throw.
		mContext.getSupportFragmentManager().beginTransaction().add(dialog, "UpdateDialog").commitAllowingStateLoss();
		// Cleared again by either button in UpdateDialog.
		MainApplication.getApplication().setUpdateDialogShow(true);
	}

	/** launches a notification when a new update available */
	public void showNotification(String updateMsg, String downLoadUrl, float apkFileSize) {

		Intent myIntent = new Intent(mContext, DownloadService.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra(APK_DOWNLOAD_URL, downLoadUrl);
		myIntent.putExtra(APK_FILE_SIZE, apkFileSize);
		// No version extra is added, so DownloadService saves this download under its fixed file
		// name.
		myIntent.putExtra(DOWNLOAD_STYLE, DOWNLOAD_STYLE_APK);
		// Tapping the notification starts DownloadService; FLAG_UPDATE_CURRENT replaces the extras
		// of an existing pending intent with the same request code so the newest address is used.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int iconId = mContext.getApplicationInfo().icon;
		Notification noti = new NotificationCompat.Builder(mContext).setTicker(getString(R.string.newUpdateAvailable))
				.setContentTitle(getString(R.string.newUpdateAvailable)).setContentText(updateMsg).setSmallIcon(iconId)
				.setContentIntent(pendingIntent).build();
		// The notification is removed once it is tapped.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses id 0, the same id DownloadService posts progress under, so the download replaces
		// this notice.
		notificationManager.notify(0, noti);
	}
}
