/*
 * Asks the user to confirm deleting gallery files. The title and message resource ids and a caller
 * code travel through the fragment arguments. The confirm button posts a delete event on the
 * default EventBus for the gallery list named by that code, then closes the dialog. Cancel only
 * closes it.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;

import org.greenrobot.eventbus.EventBus;

public class DeleteFileDialog extends DialogFragment {

	private int mTitleResId;
	private int mContentResId;
	/**
	 * Caller code: 0 is the photo gallery, 1 the video gallery.
	 */
	private int mCalledObject;
	private final static String TITLE_RESID = "titleResId";
	private final static String CONTENT_RESID = "contentResId";
	private final static String CALLED_OBJECT = "calledObject";

	public static DeleteFileDialog newInstance(int titleResId, int contentResId, int calledObject) {
		DeleteFileDialog deleteFileDialog = new DeleteFileDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_RESID, titleResId);
		bundle.putInt(CONTENT_RESID, contentResId);
		bundle.putInt(CALLED_OBJECT, calledObject);
		deleteFileDialog.setArguments(bundle);
		return deleteFileDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments survive fragment re-creation, so the same title, message and caller code come
		// back after a configuration change.
		if (getArguments() != null) {
			mTitleResId = getArguments().getInt(TITLE_RESID);
			mContentResId = getArguments().getInt(CONTENT_RESID);
			mCalledObject = getArguments().getInt(CALLED_OBJECT);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.notification_dialog_layout, null);
		Dialog mAlertDialog = new Dialog(getActivity(), R.style.custom_update_dialog);
		mAlertDialog.setContentView(view);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_delete);
		// Both ids go straight to setText(int), so they must be valid string resource ids.
		tvTitle.setText(mTitleResId);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_delete);
		tvContent.setText(mContentResId);
		TextView btnCancle = (TextView) view.findViewById(R.id.tv_left_btn);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		TextView btnOk = (TextView) view.findViewById(R.id.tv_btn_right);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, newInstance(t, c, 1) posts BtnGalleryVideoDelete(true). A code
				// other than 0 or 1 posts nothing, and confirm just closes the dialog.
				if (mCalledObject == 0) {
					EventBus.getDefault().post(new Events.BtnGalleryPhotoDelete(true));
				} else if (mCalledObject == 1) {
					EventBus.getDefault().post(new Events.BtnGalleryVideoDelete(true));
				}
				dismiss();
			}
		});
		return mAlertDialog;
	}

}
