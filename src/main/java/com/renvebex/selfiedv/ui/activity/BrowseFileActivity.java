package com.renvebex.selfiedv.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseActivity;
import com.renvebex.selfiedv.ui.fragment.DeviceFragment;
import com.renvebex.selfiedv.ui.fragment.LocalFragment;

/**
 * The gallery: the camera's files (DeviceFragment) when the live view opens it to browse the
 * device (extra "browse_device"), else the phone's files (LocalFragment).
 */
public class BrowseFileActivity extends BaseActivity {

	private boolean isDeviceBrowse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_file);
		isDeviceBrowse = getIntent().getBooleanExtra("browse_device", false);
		changeFragment(R.id.fl_browse_container, isDeviceBrowse ? DeviceFragment.getInstance() : LocalFragment.getInstance());
		findViewById(R.id.imgbtn_browse_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Leaving device browsing returns 2000, on which the live view ends the camera's browse mode.
	 */
	@Override
	public void finish() {
		if (isDeviceBrowse) {
			setResult(2000);
		}
		super.finish();
	}
}
