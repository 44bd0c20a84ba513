/*
 * Shows the update offer built by UpdateChecker.showDialog: version, size and release notes from
 * the fragment arguments, a mobile-data warning, and, for automatic checks, an option to stop
 * being told about this version. Confirming starts DownloadService for the package and posts a
 * ShowDownloadingDialog event; cancelling may store the version name that UpdateChecker.parseJson
 * compares before showing an automatic dialog. Both buttons dismiss the dialog and clear the
 * application's update-dialog flag set in showDialog.
 */
package com.renvebex.common.update;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.util.NetworkUtils;
import com.renvebex.selfiedv.util.PreferencesHelper;

import org.greenrobot.eventbus.EventBus;

public class UpdateDialog extends DialogFragment {

	private String mVersionName;
	private String mUpdateContent;
	private String mDownLoadUrl;
	private float mApkFileSize;
	/**
	 * Either UpdateChecker.AUTO_UPDATE or MANUAL_UPDATE; it decides whether the ignore-version row
	 * is shown.
	 */
	private int mUpadteState;

	/**
	 * Values go into the arguments bundle rather than fields so they survive the fragment being
	 * recreated; onCreate reads them back.
	 */
	public static UpdateDialog newInstance(String versionName, String updateContent, String downLoadUrl, float apkFileSize, int updateState) {
		UpdateDialog updateDialog = new UpdateDialog();
		Bundle bundle = new Bundle();
		bundle.putString(UpdateChecker.APK_VERSION_NAME, versionName);
		bundle.putString(UpdateChecker.APK_UPDATE_CONTENT, updateContent);
		bundle.putString(UpdateChecker.APK_DOWNLOAD_URL, downLoadUrl);
		bundle.putFloat(UpdateChecker.APK_FILE_SIZE, apkFileSize);
		bundle.putInt(UpdateChecker.UPDATE_STATE, updateState);
		updateDialog.setArguments(bundle);
		return updateDialog;
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle getBundle = getArguments();
		// Without arguments the fields stay null or 0 and the dialog text shows null for the
		// version and notes.
		if (getBundle != null) {
			mVersionName = getBundle.getString(UpdateChecker.APK_VERSION_NAME);
			mUpdateContent = getBundle.getString(UpdateChecker.APK_UPDATE_CONTENT);
			mDownLoadUrl = getBundle.getString(UpdateChecker.APK_DOWNLOAD_URL);
			mApkFileSize = getBundle.getFloat(UpdateChecker.APK_FILE_SIZE);
			mUpadteState = getBundle.getInt(UpdateChecker.UPDATE_STATE);
		}
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.custom_update_dialog, null);
		final Dialog mAlertDialog = new Dialog(getActivity(), R.style.custom_update_dialog);
		mAlertDialog.setContentView(view);
        final TextView updateContent = (TextView) view.findViewById(R.id.update_dialog_content);
        LinearLayout ignoreLinearLayout = (LinearLayout) view.findViewById(R.id.ignore_version_ll);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.update_dialog_chkbox);
        Button cancleBtn = (Button) view.findViewById(R.id.update_dialog_cancle_btn);
        Button okBtn = (Button) view.findViewById(R.id.update_dialog_ok_btn);
        
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(getResources().getString(R.string.newUpdateAvailable) + mVersionName + "\n");
        // The size is printed as the float followed by M, e.g. 1.8 becomes 1.8M.
        sBuilder.append(getResources().getString(R.string.apkSize) + mApkFileSize + "M" + "\n\n");
        sBuilder.append(mUpdateContent + "\n");

        // The warning line is added only when the current connection is mobile data.
        if (NetworkUtils.checkNetWorkType(MainApplication.getApplication()) == NetworkUtils.NETWORK_MOBILE) {
            sBuilder.append(getResources().getString(R.string.isNotWifiState));
        }
        // The ignore option only makes sense for automatic checks, which are the only ones that
        // consult the saved version name.
        if (mUpadteState == UpdateChecker.AUTO_UPDATE) {
        	ignoreLinearLayout.setVisibility(View.VISIBLE);
        } else {
        	ignoreLinearLayout.setVisibility(View.GONE);
        }
        
        String contentStr = sBuilder.toString();
        updateContent.setText(contentStr);
        
        //设置对话框的点击事件
        okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToDownload();
				dismiss();
				// The event always carries MANUAL_UPDATE, whichever mode opened the dialog.
				EventBus.getDefault().post(new Events.ShowDownloadingDialog(true, UpdateChecker.MANUAL_UPDATE));
				MainApplication.getApplication().setUpdateDialogShow(false);
			}
		});
        
        cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Only a checked box stores the version; UpdateChecker then skips automatic
				// dialogs for that exact version name.
				if (checkBox != null && checkBox.isChecked()) {
					PreferencesHelper.putStringValue(MainApplication.getApplication(), "not_tips_version_name", mVersionName);
				}
				dismiss();
				MainApplication.getApplication().setUpdateDialogShow(false);
			}
		});
		return mAlertDialog;
	}

	private void goToDownload() {
		// The version extra is set here, so DownloadService names the file after the last segment
		// of the download address instead of its fixed name.
		Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
		intent.putExtra(UpdateChecker.APK_DOWNLOAD_URL, mDownLoadUrl);
		intent.putExtra(UpdateChecker.APK_FILE_SIZE, mApkFileSize);
		intent.putExtra(UpdateChecker.APK_VERSION_NAME, mVersionName);
		intent.putExtra(UpdateChecker.DOWNLOAD_STYLE, UpdateChecker.DOWNLOAD_STYLE_APK);
		getActivity().startService(intent);
	}

}
