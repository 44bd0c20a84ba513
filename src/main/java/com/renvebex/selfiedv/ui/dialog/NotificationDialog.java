/*
 * Shows a small two-button message dialog whose title, body and button labels come from string
 * resource ids that newInstance packs into the fragment arguments. onCreate unpacks them into
 * fields, and onCreateDialog builds the view from those fields. A button click posts an EventBus
 * event chosen by the caller tag and by which button was pressed, then dismisses the dialog.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;

import org.greenrobot.eventbus.EventBus;

public class NotificationDialog extends DialogFragment {
	private static final String TITLE_RESID = "titleResId";
	private static final String CONTENT_RESID = "contentResId";
	private static final String BTN_LEFT = "btn_left";
	private static final String BTN_RIGHT = "btn_right";
	private static final String CALLED_OBJECT = "calledObject";

	/**
	 * -1 marks an absent text: the title and content keep the layout's own text, while a button
	 * given -1 is hidden. These defaults survive only when the fragment has no arguments, because
	 * newInstance writes every key.
	 */
	private int mTitleResId = -1;
	private int mContentResId = -1;

	private int mBtnLeftResId = -1;
	private int mBtnRightResId = -1;

	private String mCalledObject;

	/**
	 * Pass -1 for any id to leave that part out. calledObject is compared with equals in both
	 * click handlers, so it must be non-null; it selects which event a click posts.
	 */
	public static NotificationDialog newInstance(int titleResId,
            int contentResId, int btn_leftResId, int btn_rightResId,
            String calledObject) {

        NotificationDialog notificationDialog = new NotificationDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_RESID, titleResId);
		bundle.putInt(CONTENT_RESID, contentResId);
		bundle.putInt(BTN_LEFT, btn_leftResId);
		bundle.putInt(BTN_RIGHT, btn_rightResId);
		bundle.putString(CALLED_OBJECT, calledObject);

		notificationDialog.setArguments(bundle);
		return notificationDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		Bundle bundleGet = getArguments();
		if (bundleGet != null) {
			mTitleResId = bundleGet.getInt(TITLE_RESID);
			mContentResId = bundleGet.getInt(CONTENT_RESID);
			mCalledObject = bundleGet.getString(CALLED_OBJECT);
			mBtnLeftResId = bundleGet.getInt(BTN_LEFT);
			mBtnRightResId = bundleGet.getInt(BTN_RIGHT);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = this.getActivity().getLayoutInflater()
				.inflate(R.layout.notification_dialog_layout, null);

		Dialog mAlertDialog = new Dialog(this.getActivity(),	R.style.custom_update_dialog);
		mAlertDialog.setContentView(view);
		final TextView buttomVerticalLine = (TextView) view
				.findViewById(R.id.buttom_vertical_line);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_delete);
		if (mTitleResId != -1) {
			tvTitle.setText(mTitleResId);
		}
		TextView tvContent = (TextView) view
				.findViewById(R.id.tv_content_delete);
		if (mContentResId != -1) {
			tvContent.setText(mContentResId);
		}

		TextView btn_Left = (TextView) view.findViewById(R.id.tv_left_btn);
		if (mBtnLeftResId != -1) {
			btn_Left.setText(mBtnLeftResId);
		} else {
			btn_Left.setVisibility(View.GONE);
			// The vertical line sits between the two buttons, so hiding either button also hides
			// it. For example, a right id of -1 leaves a lone left button with no divider.
			buttomVerticalLine.setVisibility(View.GONE);
		}
		btn_Left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With CONNECT_FAILED the left button posts ConnectErrorDialogConfirm(false) and
				// the right button posts true, so subscribers tell the two choices apart by that
				// flag.
				if (mCalledObject.equals(PtpConstant.CONNECT_FAILED)) {
					EventBus.getDefault().post(new Events.ConnectErrorDialogConfirm(false));
				}else if(mCalledObject.equals(PtpConstant.SHUTDOWN_CAMERA)){
				}
				dismiss();
			}

		});

		TextView btn_Right = (TextView) view.findViewById(R.id.tv_btn_right);
		if (mBtnRightResId != -1) {
			btn_Right.setText(mBtnRightResId);
		} else {
			btn_Right.setVisibility(View.GONE);
			buttomVerticalLine.setVisibility(View.GONE);
		}
		btn_Right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if (mCalledObject.equals(PtpConstant.CONNECT_FAILED)){
					EventBus.getDefault().post(new Events.ConnectErrorDialogConfirm(true));
				} else if (mCalledObject.equals(PtpConstant.SHUTDOWN_CAMERA)) {
					// For SHUTDOWN_CAMERA only the right button posts an event; any other tag just
					// dismisses.
					EventBus.getDefault().post(new Events.PoweroffCamera(false, true));
				}
				dismiss();
			}

		});
		return mAlertDialog;
	}

	
}
