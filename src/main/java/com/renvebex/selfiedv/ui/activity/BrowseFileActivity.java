package com.renvebex.selfiedv.ui.activity;

import android.os.Bundle;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseActivity;

public class BrowseFileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_file);
	}
}
