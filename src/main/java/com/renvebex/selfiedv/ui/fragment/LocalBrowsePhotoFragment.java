/*
 * Lists the phone's photos whenever the view is created, opens the viewer on a tap, and keeps the
 * list current from two bus events: a deletion removes one entry, an addition reloads the folder.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FileInfo;

import org.greenrobot.eventbus.Subscribe;

/**
 * The phone's photos in DCIM/SelfieDV. Tapping one opens the photo viewer; photos deleted or added
 * (edited) there are taken out of or added to the list.
 */
public class LocalBrowsePhotoFragment extends BrowseListFragment {

	/**
	 * Cleared in onDestroy, so the next getInstance builds a fresh fragment.
	 */
	private static LocalBrowsePhotoFragment fragment = null;

	public static LocalBrowsePhotoFragment getInstance() {
		if (fragment == null) {
			fragment = new LocalBrowsePhotoFragment();
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		loadLocalFiles(false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openPhotoView("LocalBrowsePhotoFragment", position);
	}

	@Subscribe
	public void onEventMainThread(Events.DeletePhotoTellLocalPhoto deletePhoto) {
		for (FileInfo fileInfo : mFileInfoList) {
			// Matches by File equality (same path); only the first match is removed, and the break
			// also avoids modifying the list while its iteration continues.
			if (fileInfo.getFile().equals(deletePhoto.getFile())) {
				mFileInfoList.remove(fileInfo);
				notifyListChanged();
				break;
			}
		}
	}

	@Subscribe
	public void onEventMainThread(Events.LocalBrowsePhotoAddFile addFile) {
		// Reloads the whole folder, so the new photo takes its place by modification time.
		loadLocalFiles(false);
	}

	@Override
	public void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
