package com.renvebex.selfiedv.ui.fragment;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

/**
 * The camera's photos, listed by the FTP worker through DeviceFragment. A photo's file is its
 * cached thumbnail; tapping one opens the photo viewer, which fetches missing thumbnails.
 */
public class DeviceBrowsePhotoFragment extends BrowseListFragment {

	private static DeviceBrowsePhotoFragment fragment = null;

	public static DeviceBrowsePhotoFragment getInstance() {
		if (fragment == null) {
			fragment = new DeviceBrowsePhotoFragment();
		}
		return fragment;
	}

	/**
	 * Receives the FTP worker's messages forwarded by DeviceFragment.
	 */
	public void updateListMsg(Message msg) {
		onListMsg(msg, false, uuidPath("thumb"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openPhotoView("DeviceBrowsePhotoFragment", position);
	}

	@Override
	public void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
