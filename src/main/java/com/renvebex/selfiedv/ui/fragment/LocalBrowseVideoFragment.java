/*
 * Lists the phone's videos whenever the view is created, plays one on a tap, and on a long press
 * remembers it and asks for deletion. A later delete event removes the remembered video from disk
 * and from the list.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FileInfo;
import com.renvebex.selfiedv.ui.dialog.DeleteFileDialog;
import com.renvebex.selfiedv.util.AppUtil;

import org.greenrobot.eventbus.Subscribe;

/**
 * The phone's videos in DCIM/SelfieDV. Tapping one hands it to the system's player; a long press
 * asks whether to delete it.
 */
public class LocalBrowseVideoFragment extends BrowseListFragment {

	/**
	 * Cleared in onDestroy, so the next getInstance builds a fresh fragment.
	 */
	private static LocalBrowseVideoFragment fragment = null;
	// The video whose deletion is being asked
	private FileInfo mDeleteFileInfo;

	public static LocalBrowseVideoFragment getInstance() {
		if (fragment == null) {
			fragment = new LocalBrowseVideoFragment();
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		loadLocalFiles(true);
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered before the dialog opens, because the delete event carries no file.
				mDeleteFileInfo = mFileInfoList.get(position);
				DeleteFileDialog.newInstance(R.string.del_file_or_dir, R.string.delete_dialog_content, 1)
						.show(getChildFragmentManager(), null);
				return true;
			}
		});
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playVideo(mFileInfoList.get(position).getFile());
	}

	@Subscribe
	public void onEventMainThread(Events.BtnGalleryVideoDelete videoDelete) {
		// Without a pending video the event is ignored; clearing the field afterwards keeps a
		// second event from deleting anything again.
		if (mDeleteFileInfo != null) {
			AppUtil.deleteFile(mDeleteFileInfo.getFile());
			// Removed by object, not position, so a list reordered meanwhile still loses the right
			// entry.
			mFileInfoList.remove(mDeleteFileInfo);
			mDeleteFileInfo = null;
			notifyListChanged();
		}
	}

	@Override
	public void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
