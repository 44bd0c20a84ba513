/*
 * Shows a cancelable waiting dialog with a looping loading animation, a message and one button
 * that closes it. newInstance packs the message and button string resource ids and a caller tag
 * into the fragment arguments. onCreate reads them back into fields, and onCreateDialog applies
 * them to the inflated layout. A resource id of -1 leaves the layout's own text in place.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.PtpConstant;

public class ConnectingCameraDialog extends DialogFragment {

	/**
	 * -1 is the "not given" value: onCreateDialog skips setText for it, so the text from
	 * connecting_camera_dialog_layout stays.
	 */
	private int mContentResId = -1;
	private int mBtnLeftResId = -1;
	private final static String CONTENT_RESID = "contentResId";
	private final static String BTN_LEFT = "btn_left";
	private final static String CALLED_OBJECT = "calledObject";

	private String mCalledObject;

	public static ConnectingCameraDialog newInstance(int contentResId, int btnLeft, String calledObject) {
		ConnectingCameraDialog notificationDialog = new ConnectingCameraDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(CONTENT_RESID, contentResId);
		bundle.putInt(BTN_LEFT, btnLeft);
		bundle.putString(CALLED_OBJECT, calledObject);
		notificationDialog.setArguments(bundle);
		return notificationDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		// Reading from the arguments rather than constructor fields means the values come back
		// when the system re-creates the fragment.
		Bundle bundleGet = getArguments();
		if (bundleGet != null) {
			mContentResId = bundleGet.getInt(CONTENT_RESID);
			mBtnLeftResId = bundleGet.getInt(BTN_LEFT);
			mCalledObject = bundleGet.getString(CALLED_OBJECT);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.connecting_camera_dialog_layout, null);
		// The custom_update_dialog style gives the plain Dialog its look; the inflated view
		// becomes its whole content.
		Dialog mAlertDialog = new Dialog(getActivity(), R.style.custom_update_dialog);
		mAlertDialog.setContentView(view);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		if (mContentResId != -1) {
			tvContent.setText(mContentResId);
		}
		TextView btnLeft = (TextView) view.findViewById(R.id.tv_left_btn);
		if (mBtnLeftResId != -1) {
			btnLeft.setText(mBtnLeftResId);
		}
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PtpConstant.CONNECT_FAILED.equals(mCalledObject)) {
				}
				dismiss();
			}
		});
		ImageView imgState = (ImageView) view.findViewById(R.id.iv_loading_wait);
		// The loading image's background must be an AnimationDrawable, or this cast throws;
		// start() runs its frames while the dialog is shown.
		AnimationDrawable animationDrawable = (AnimationDrawable) imgState.getBackground();

		animationDrawable.start();
		return mAlertDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}
 
}
