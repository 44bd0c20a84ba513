package com.renvebex.selfiedv.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;

public class DeviceBrowseVideoFragment extends BaseFragment {

	private static DeviceBrowseVideoFragment fragment = null;

	public static DeviceBrowseVideoFragment getInstance() {
		if (fragment == null) {
			fragment = new DeviceBrowseVideoFragment();
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_browse_list, container, false);
	}

	/**
	 * Receives the FTP worker's messages forwarded by DeviceFragment.
	 */
	public void updateListMsg(Message msg) {
	}
}
