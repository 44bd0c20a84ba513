/*
 * Downloads an update file in the background, either an app package into the cache directory or a
 * firmware image into an Upload folder on external storage, as chosen by each intent's
 * download-style extra. onHandleIntent picks the target file, records its path in preferences and
 * hands an asynchronous file request to the application's HTTP client, so the download goes on
 * after the method returns. The request's callbacks update a progress notification with id 0, post
 * success or failure events on the default EventBus and call stopSelf. A downloaded package is
 * offered for installation only when its package name and signature set match the installed app.
 */
package com.renvebex.common.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.PreferencesHelper;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.FileRequest;
import com.litesuits.http.response.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends IntentService {
	private static final String TAG = "DownloadService";

	// the size of the buffer
	private static final int BUFFER_SIZE = 1024 * 10;
	/**
	 * Created anew for each intent and then used by the request callbacks, updateProgress and
	 * downLoadSuccess, all of which post under notification id 0.
	 */
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * downloadStyle and apkFile are read by the asynchronous callbacks after onHandleIntent has
	 * returned, so a later intent overwrites what an earlier download's callbacks see.
	 */
	private String downloadStyle;
	private File apkFile;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// intent contains all the data
		// in the case, it is supposed to contain the address, version and the
		// size of the apk file
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One builder is kept so each progress update and the final success text reuse the same
		// title and icon.
		mBuilder = new NotificationCompat.Builder(this);
		String appName = getString(getApplicationInfo().labelRes);
		int icon = getApplicationInfo().icon;
		mBuilder.setContentTitle(appName).setSmallIcon(icon);

		String urlStr = intent.getStringExtra("address");
		String apkVersionName = intent.getStringExtra("version");
		// Size in megabytes as parsed by UpdateChecker.parseJson, 0 when the extra is missing; it
		// is only used to estimate progress when the server reports no total length.
		final float apkFileSize = intent.getFloatExtra("apkSize", 0);
		downloadStyle = intent.getStringExtra(UpdateChecker.DOWNLOAD_STYLE);
		File dir = null;
		Dbug.i(TAG, "downLoadUrl :" + urlStr + "   apkVersionName:" + apkVersionName + "  apkFileSize:" + apkFileSize);
		String directory = null;
		if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_APK)) {
			dir = StorageUtils.getCacheDirectory(this);
			// Takes the last path segment of the address, so an address ending in /files/app.apk
			// gives app.apk.
			String apkName = urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.length());

			// The notification path in UpdateChecker.showNotification puts no version extra, so
			// those downloads always use this fixed name instead of the address's last segment.
			if (TextUtils.isEmpty(apkVersionName)) {
				apkName = "SelfieDV.apk";
			}
			apkFile = new File(dir, apkName);
		} else if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_FIRMWARE)) {
			directory = Environment.getExternalStorageDirectory().getPath() + File.separator
					+ MainApplication.getApplication().getAppName() + File.separator + "Upload";
			File uploadFile = new File(directory);
			if (!uploadFile.exists() && uploadFile.mkdir()) {
				Dbug.e(TAG, "firmware upload dir is create!");
			}
			String firmwareFile = PtpConstant.FIRMWORK_JL_AC51_FILE_NAME;
			apkFile = new File(uploadFile, firmwareFile);
		}

		// Stops before any request is made when no target file has been set.
		if (apkFile == null || TextUtils.isEmpty(apkFile.getAbsolutePath())) {
			Dbug.e(TAG, "firmwareFile is NULL");
			return;
		}
		// Stores the target path so other code can find the downloaded file later under this
		// preference key.
		PreferencesHelper.putStringValue(MainApplication.getApplication(), "download_firmwork_file_path", apkFile.getAbsolutePath());

		// 文件下载
		AbstractRequest<File> request = new FileRequest(urlStr, apkFile).setHttpListener(
		new HttpListener<File>(true, true, false) {
			@Override public void onSuccess(File data, Response<File> response) {
				Dbug.e(TAG, "Download onSuccess File :" + data.getAbsolutePath());
				if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_APK)) {
					// A package whose name or signatures differ from the running app is never
					// handed to the installer.
					if (isSignedLikeInstalledApp(data)) {
						EventBus.getDefault().post(new Events.DownloadApkState(true, data));
						downLoadSuccess();
					} else {
						Dbug.e(TAG, "Downloaded apk signature does not match installed app");
						// Removes the rejected package so it does not stay in the cache directory.
						data.delete();
						EventBus.getDefault().post(new Events.DownloadApkState(false, data));
						Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.net_error_message), Toast.LENGTH_SHORT).show();
					}
				} else if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_FIRMWARE)) {
					// the file's version: the automatic check keeps the file while the server offers no newer
					PreferencesHelper.putStringValue(MainApplication.getApplication(), "download_firmwork_file_version", apkVersionName);
					EventBus.getDefault().post(new Events.DownloadFirmwareState(true, data));
					// Firmware has no install step, so the progress notification is simply
					// removed.
					mNotifyManager.cancel(0);
				}
				// Needed because onHandleIntent returned before the download finished; the
				// callback ends the service itself.
				stopSelf();
			}

			@Override public void onFailure(HttpException e, Response<File> response) {
				if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_APK)) {
					EventBus.getDefault().post(new Events.DownloadApkState(false, apkFile));
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.net_error_message), Toast.LENGTH_SHORT).show();
				} else if (!TextUtils.isEmpty(downloadStyle) && downloadStyle.equals(UpdateChecker.DOWNLOAD_STYLE_FIRMWARE)) {
					if (apkFile !=null) { 
						EventBus.getDefault().post(new Events.DownloadFirmwareState(false, apkFile));
					}
					Dbug.e(TAG, "DownloadFirmwareState false");
				}
				
				stopSelf();
			}

			@Override
			public void onLoading(AbstractRequest<File> request, long total, long len) {
				Dbug.i(TAG, "downloading: len " + len + " total :" + total);
				int downLoadLen;
				if (total != 0) {
					// Percent done, e.g. total 2000 and len 520 give 26; only even percentages
					// refresh the notification, so 25 (len 500) is skipped, halving the number of
					// notification posts.
					downLoadLen = (int) (len * 100 / total);
					if (downLoadLen % 2 == 0)
						updateProgress(downLoadLen);
				} else {
					if (apkFileSize != 0) {
						// Without a total, the expected byte count is estimated from megabytes,
						// e.g. 1.8 MB is 1887436.8 bytes and len 944000 gives 50 percent.
						downLoadLen = (int) (len * 100 / (apkFileSize * 1024 * 1024));
						if (downLoadLen % 2 == 0)
							updateProgress(downLoadLen);
					}
				}
			}
		});
		// Returns at once; the listener above receives the result on the HTTP client's side.
		MainApplication.getApplication().getLiteHttp().executeAsync(request);
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, has the same
	 * package name as this app, and its set of signatures equals the installed app's set; any
	 * missing information or a lookup failure gives false.
	 */
	private boolean isSignedLikeInstalledApp(File archive) {
		if (archive == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(archive.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			// Comparing as sets ignores the order of signatures and collapses duplicates.
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 下载完成后，调用此方法安装apk
	 */
	protected void downLoadSuccess() {
		// setProgress(0, 0, false) removes the progress bar from the notification.
		mBuilder.setContentText(getString(R.string.download_success)).setProgress(0, 0, false);
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(apkFile);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Launches the system package installer directly, marked as a new task because a service
		// has no activity task of its own.
		startActivity(i);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, i, 0);
		mBuilder.setContentText(getResources().getString(R.string.download_success));
		mBuilder.setContentIntent(mPendingIntent);
		mNotifyManager.notify(0, mBuilder.build());
		// The success notification is posted and then removed straight away, so it only replaces
		// the progress notification under id 0.
		mNotifyManager.cancel(0);

	}

	/**
	 * 根据传入的值更新进度条
	 * 
	 * @param progress
	 */
	private void updateProgress(int progress) {
		// The percentage is formatted into the download_progress string and drawn as a bar out of
		// 100.
		mBuilder.setContentText(getString(R.string.download_progress, progress)).setProgress(100, progress, false);
		// 点击的intent为空的intent

		PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		mBuilder.setContentIntent(pendingintent);
		mNotifyManager.notify(0, mBuilder.build());
	}
}
