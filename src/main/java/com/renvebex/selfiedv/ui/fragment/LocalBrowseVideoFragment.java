package com.renvebex.selfiedv.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;

public class LocalBrowseVideoFragment extends BaseFragment {

	private static LocalBrowseVideoFragment fragment = null;

	public static LocalBrowseVideoFragment getInstance() {
		if (fragment == null) {
			fragment = new LocalBrowseVideoFragment();
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_browse_list, container, false);
	}
}
