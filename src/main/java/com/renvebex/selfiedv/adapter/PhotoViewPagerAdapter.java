package com.renvebex.selfiedv.adapter;

import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FileInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * One PhotoView per file, tagged with the file title so the activity can find it. A page with no
 * image file posts PhotoViewDataNull.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

	private final List<FileInfo> mFileInfoList;

	public PhotoViewPagerAdapter(List<FileInfo> fileInfoList) {
		mFileInfoList = fileInfoList;
	}

	@Override
	public int getCount() {
		return mFileInfoList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FileInfo fileInfo = mFileInfoList.get(position);
		PhotoView photoView = new PhotoView(container.getContext());
		photoView.setTag(fileInfo.getTitle());
		File file = fileInfo.getFile();
		if (file != null && file.exists()) {
			photoView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			EventBus.getDefault().post(new Events.PhotoViewDataNull(position, fileInfo));
		}
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	// Rebuilds every page on notifyDataSetChanged, so a deleted photo disappears
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
