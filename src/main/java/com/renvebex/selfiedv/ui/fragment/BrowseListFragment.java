package com.renvebex.selfiedv.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.FileInfo;
import com.renvebex.selfiedv.beans.PhotoViewDataFileInfo;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.ui.activity.PhotoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A grid of photos or videos: the common part of the four browse tabs. Each cell shows the file's
 * name and, for a photo, the picture at getFile() when it is on the phone.
 */
public abstract class BrowseListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String PHOTO = ".*\\.(jpe?g|png)", VIDEO = ".*\\.(avi|mov|mp4)";

	protected final ArrayList<FileInfo> mFileInfoList = new ArrayList<>();
	// Files of a device listing in progress (257 messages), shown on 258
	private final ArrayList<FileInfo> mListing = new ArrayList<>();
	protected GridView mGridView;

	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mFileInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_file, parent, false);
			}
			FileInfo fileInfo = mFileInfoList.get(position);
			((TextView) convertView.findViewById(R.id.tv_browse_name)).setText(fileInfo.getTitle());
			ImageView ivThumb = (ImageView) convertView.findViewById(R.id.iv_browse_thumb);
			ivThumb.setImageDrawable(null);
			if (isPhoto(fileInfo.getTitle()) && fileInfo.getFile() != null && fileInfo.getFile().exists()) {
				ImageLoader.getInstance().displayImage("file://" + fileInfo.getFile().getPath(), ivThumb);
			}
			return convertView;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browse_list, container, false);
		mGridView = (GridView) view.findViewById(R.id.gv_browse_file);
		mGridView.setEmptyView(view.findViewById(R.id.tv_browse_empty));
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		return view;
	}

	protected void notifyListChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Device tabs: collects the listed files of this tab's kind; 258 shows them. local is the
	 * phone folder where a file of the list is (or would be) kept.
	 */
	protected void onListMsg(Message msg, boolean video, String local) {
		if (msg.what == 257) {
			FileInfo fileInfo = (FileInfo) msg.obj;
			if (video ? isVideo(fileInfo.getTitle()) : isPhoto(fileInfo.getTitle())) {
				fileInfo.setFile(new File(local, fileInfo.getTitle()));
				mListing.add(fileInfo);
			}
		} else if (msg.what == 258) {
			mFileInfoList.clear();
			mFileInfoList.addAll(mListing);
			mListing.clear();
			notifyListChanged();
		}
	}

	/**
	 * The device's cache folder of this kind: <external>/<app>/<UUID>/<kind>.
	 */
	protected String uuidPath(String kind) {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + mApplication.getAppName()
				+ File.separator + mApplication.getDeviceUUID() + File.separator + kind;
	}

	/**
	 * Reads the phone's photos or videos in DCIM/SelfieDV, newest first.
	 */
	protected void loadLocalFiles(boolean video) {
		mFileInfoList.clear();
		File[] files = new File(PtpConstant.SELFIE_DV_DCIM_PATH).listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (File file : files) {
				if (video ? isVideo(file.getName()) : isPhoto(file.getName())) {
					FileInfo fileInfo = new FileInfo(file);
					fileInfo.setTitle(file.getName());
					fileInfo.setPath(file.getPath());
					fileInfo.setSize(file.length());
					mFileInfoList.add(fileInfo);
				}
			}
		}
		notifyListChanged();
	}

	/**
	 * Opens the photo viewer on the list at position; type is the tab's class name.
	 */
	protected void openPhotoView(String type, int position) {
		Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
		intent.putExtra("type_photoview", type);
		intent.putExtra("GalleryPhotoView", new PhotoViewDataFileInfo(position, new ArrayList<>(mFileInfoList)));
		startActivity(intent);
	}

	/**
	 * Hands a video on the phone to the system's player.
	 */
	protected void playVideo(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToastShort(R.string.browse_file_err);
		}
	}

	private static boolean isPhoto(String name) {
		return name.toLowerCase().matches(PHOTO);
	}

	private static boolean isVideo(String name) {
		return name.toLowerCase().matches(VIDEO);
	}
}
