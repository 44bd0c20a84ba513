/*
 * Offers a firmware upgrade in a dialog. Its text and behaviour come from arguments that
 * newInstance packs into a Bundle and onCreate copies into fields, so instances must be built
 * through newInstance for those fields to be set before onCreateDialog runs. The OK handler reads
 * the server firmware version and the last downloaded version from shared preferences. In manual
 * mode it starts DownloadService through goToDownload; in auto mode it compares the two versions
 * and either removes the kept file and asks for a device disconnect, or reports that the kept file
 * can be reused. Both buttons close the dialog and clear the application's update-dialog flag.
 */
package com.renvebex.common.firmwareupdate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvebex.common.update.DownloadService;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.NetworkUtils;
import com.renvebex.selfiedv.util.PreferencesHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog offering a device firmware upgrade. Its behaviour depends on mUpadteState: MANUAL_UPDATE
 * starts the download service directly, and AUTO_UPDATE first asks for the device Wi-Fi to be
 * disconnected. Any other value only closes the dialog.
 */
public class UpdateFirmwareDialog extends DialogFragment {
    /**
     * These fields are set only from the arguments in onCreate; the size is shown in the dialog
     * text with an "M" suffix.
     */
    private String mVersionName;
    private String mUpdateContent;
    private String mDownLoadUrl;
    private float mFirmwareFileSize;
    /**
     * Compared against FirmwareUpdateChecker.MANUAL_UPDATE and AUTO_UPDATE in the OK handler to
     * pick the flow.
     */
    private int mUpadteState;
    /**
     * Log tag; getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * The bundle keys here must match those read in onCreate; the firmware size travels under
     * "apkSize" and the state under "updateState".
     */
    public static UpdateFirmwareDialog newInstance(String versionName, String updateContent, String downLoadUrl,
                                                   float apkFileSize, int updateState) {
        UpdateFirmwareDialog fragment = new UpdateFirmwareDialog();
        Bundle bundle = new Bundle();
        bundle.putString("version", versionName);
        bundle.putString("whatsnew", updateContent);
        bundle.putString("address", downLoadUrl);
        bundle.putFloat("apkSize", apkFileSize);
        bundle.putInt("updateState", updateState);

        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings, a size of 0 and a state
        // of 0.
        Bundle getBundle = getArguments();
        if (getBundle != null) {
            mVersionName = getBundle.getString("version");
            mUpdateContent = getBundle.getString("whatsnew");
            mDownLoadUrl = getBundle.getString("address");
            mFirmwareFileSize = getBundle.getFloat("apkSize");
            mUpadteState = getBundle.getInt("updateState");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null root because the Dialog below becomes the view's parent through
        // setContentView.
        View view_dialog = getActivity().getLayoutInflater().inflate(R.layout.custom_update_dialog, null);
        final Dialog mAlertDialog = new Dialog(getActivity(), R.style.custom_update_dialog);
        mAlertDialog.setContentView(view_dialog);
        TextView updateDialogTitle = (TextView) view_dialog.findViewById(R.id.update_dialog_title);
        updateDialogTitle.setText(getResources().getString(R.string.firmware_upgrade));
        TextView updateContent = (TextView) view_dialog.findViewById(R.id.update_dialog_content);
        LinearLayout ignoreLinearLayout = (LinearLayout) view_dialog.findViewById(R.id.ignore_version_ll);
        final CheckBox checkBox = (CheckBox) view_dialog.findViewById(R.id.update_dialog_chkbox);
        Button cancleBtn = (Button) view_dialog.findViewById(R.id.update_dialog_cancle_btn);
        Button okBtn = (Button) view_dialog.findViewById(R.id.update_dialog_ok_btn);

        okBtn.setText(getResources().getString(R.string.update_immediately));
        StringBuilder sBuilder = new StringBuilder();
        // Worked example: version "2.3", size 12.5 and content "Fixes" give the version line, a
        // size line ending in "12.5M", a blank line and then "Fixes"; string concatenation writes
        // a null version or content as "null".
        sBuilder.append(getResources().getString(R.string.newUpdateAvailable) + mVersionName + "\n");
        sBuilder.append(getResources().getString(R.string.firmware_size) + mFirmwareFileSize + "M\n\n");
        sBuilder.append(mUpdateContent + "\n");
        // The mobile-data warning is appended only when the active network is mobile, so on Wi-Fi
        // the text ends after the update content.
        if (NetworkUtils.checkNetWorkType(MainApplication.getApplication()) == NetworkUtils.NETWORK_MOBILE) {
            sBuilder.append(getResources().getString(R.string.isNotWifiState));
        }
        // The ignore-version row is hidden for every firmware offer, whatever the state.
        ignoreLinearLayout.setVisibility(View.GONE);
        String contentStr = sBuilder.toString();
        updateContent.setText(contentStr);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string here means no firmware download has been recorded yet, which in
                // auto mode skips the version comparison.
                String downloadFirmwareVersion = PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                        .getString("download_firmwork_file_version", "");
                // The kept firmware file lives under external storage, in a folder named after the
                // app, inside its Upload subfolder.
                String localUploadPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                        MainApplication.getApplication().getAppName() + File.separator + "Upload";
                File downloadFile = new File(localUploadPath + File.separator + PtpConstant.FIRMWORK_JL_AC51_FILE_NAME);
                // The server version gates the whole handler: when it is empty, nothing is
                // downloaded or posted and only a toast is shown.
                final String serviceFirmwareVersion = PreferencesHelper.getSharedPreferences(getActivity())
                        .getString("service_device_firmware_version", "");

                if (!TextUtils.isEmpty(serviceFirmwareVersion)) {
                    // Manual mode downloads straight away over the current connection and posts an
                    // event asking for the downloading dialog.
                    if (mUpadteState == FirmwareUpdateChecker.MANUAL_UPDATE) {
                        goToDownload(); //下载固件升级文件
                        EventBus.getDefault().post(new Events.ShowDownloadingDialog(true, FirmwareUpdateChecker.MANUAL_UPDATE));
                        UpdateFirmwareDialog.this.dismiss();
                        MainApplication.getApplication().setUpdateDialogShow(false);
                    } else if (mUpadteState == FirmwareUpdateChecker.AUTO_UPDATE) {
                        if (!TextUtils.isEmpty(downloadFirmwareVersion)) {
                            if (mUpadteState == FirmwareUpdateChecker.AUTO_UPDATE) {

                                // Versions are compared part by part as numbers, so "1.10" is
                                // newer than "1.9". A kept file that is gone is fetched again.
                                if (FirmwareUpdateChecker.compareVersions(serviceFirmwareVersion, downloadFirmwareVersion) > 0
                                        || !downloadFile.exists()) {//有新固件，删除之前的本地固件文件。
                                    // The recorded version is removed before the stale file is
                                    // deleted, so no stored version refers to a file that is gone.
                                    PreferencesHelper.remove(getActivity(), "download_firmwork_file_version");
                                    if (downloadFile != null && downloadFile.exists()) {
                                        AppUtil.deleteFile(downloadFile);
                                    } else {
                                        Dbug.e(TAG, "downloadFile is not exist ");
                                    }
                                    if (mUpadteState == FirmwareUpdateChecker.AUTO_UPDATE) {
                                        // The event carries the download address, size and version
                                        // so the download can begin once the device link is
                                        // dropped.
                                        EventBus.getDefault().post(new Events.
                                                DisconnectDeviceMsg(mDownLoadUrl, mFirmwareFileSize, mVersionName));//断开连接DVWiFi，然后连接WiFi，下载固件
                                        Dbug.e(TAG, "断开自拍DVWiFi 开始连接外网WIFI");
                                    }
                                } else if (FirmwareUpdateChecker.compareVersions(serviceFirmwareVersion, downloadFirmwareVersion) == 0) {//无新固件
                                    if (downloadFile != null && downloadFile.exists())
                                        EventBus.getDefault().post(new Events.FirmwareFileExist(downloadFile));
                                }

                            }
                        } else {
                            //断开连接DVWiFi，然后连接WiFi，下载固件
                            if (mUpadteState == FirmwareUpdateChecker.AUTO_UPDATE) {
                                // With no recorded download, the auto flow goes straight to the
                                // disconnect request without touching any file.
                                EventBus.getDefault().post(new Events.DisconnectDeviceMsg(mDownLoadUrl,
                                        mFirmwareFileSize, mVersionName));
                            }
                        }
                    }

                } else {
                    // Reached when no server firmware version has been stored in preferences.
                    Toast.makeText(getActivity(), "ServiceFirmwareVersion is null ,pleace connect network!", Toast.LENGTH_SHORT).show();
                    Dbug.e(TAG, "serviceDrviceVersion is null");
                }
                // Every path through the OK handler ends here, so the dialog closes and the flag
                // clears even when only the toast was shown.
                UpdateFirmwareDialog.this.dismiss();
                MainApplication.getApplication().setUpdateDialogShow(false);
            }
        });
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked box stores this version under "not_tips_firmware_version_name"; the
                // dialog closes either way.
                if (checkBox != null && checkBox.isChecked()) {
                    PreferencesHelper.putStringValue(MainApplication.getApplication(), "not_tips_firmware_version_name", mVersionName);
                }
                UpdateFirmwareDialog.this.dismiss();
                MainApplication.getApplication().setUpdateDialogShow(false);
            }
        });

        return mAlertDialog;
    }

    /***
     * 启动固件下载服务
     */
    private void goToDownload() {
        // The extras reuse the argument keys for address, size and version, and "download_style"
        // marks the download as firmware; getActivity must be non-null, so this works only while
        // the fragment is attached.
        Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
        intent.putExtra("address", mDownLoadUrl);
        intent.putExtra("apkSize", mFirmwareFileSize);
        intent.putExtra("version", mVersionName);
        intent.putExtra("download_style", "download_style_firmware");
        getActivity().startService(intent);
    }

}
