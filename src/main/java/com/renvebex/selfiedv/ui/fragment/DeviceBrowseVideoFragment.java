package com.renvebex.selfiedv.ui.fragment;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.FileInfo;

import java.io.File;

/**
 * The camera's videos, listed by the FTP worker through DeviceFragment. Tapping one downloads it
 * to the device's video folder (once) and hands it to the system's player.
 */
public class DeviceBrowseVideoFragment extends BrowseListFragment {

	private static DeviceBrowseVideoFragment fragment = null;
	// The video being downloaded to be played
	private FileInfo mPlayFileInfo;

	public static DeviceBrowseVideoFragment getInstance() {
		if (fragment == null) {
			fragment = new DeviceBrowseVideoFragment();
		}
		return fragment;
	}

	/**
	 * Receives the FTP worker's messages forwarded by DeviceFragment.
	 */
	public void updateListMsg(Message msg) {
		onListMsg(msg, true, uuidPath("video"));
		if (msg.what == 260 && mPlayFileInfo != null
				&& mPlayFileInfo.getTitle().equals(msg.getData().getString("File_Name"))) {
			File file = mPlayFileInfo.getFile();
			mPlayFileInfo = null;
			if (mApplication.getString(R.string.download_file_success).equals(msg.obj)) {
				playVideo(file);
			} else {
				showToastShort(R.string.browse_file_err);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo fileInfo = mFileInfoList.get(position);
		if (fileInfo.getFile().exists()) {
			playVideo(fileInfo.getFile());
		} else if (mPlayFileInfo == null && mApplication.getWorkHandlerThread() != null) {
			mPlayFileInfo = fileInfo;
			fileInfo.getFile().getParentFile().mkdirs();
			mApplication.getWorkHandlerThread().tryToDownloadFile(fileInfo.getTitle(), fileInfo.getFile().getPath());
		}
	}

	@Override
	public void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
