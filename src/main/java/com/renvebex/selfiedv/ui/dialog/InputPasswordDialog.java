/*
 * Shows the SSID passed to newInstance and a password field. Confirm reads the text, closes the
 * dialog, then calls the listener if one is set.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseDialogFragment;

/**
 * Asks the password of one Wi-Fi network. Confirm closes the dialog and hands the SSID and the
 * typed password to the listener; cancel only closes it.
 */
public class InputPasswordDialog extends BaseDialogFragment {

	/**
	 * Argument key for the SSID.
	 */
	private static final String SSID = "ssid";
	private String mSsid;
	private EditText etPassword;
	private OnInputCompletionListener mOnInputCompletionListener;

	/**
	 * The SSID travels in the arguments so it is there again when the system re-creates the
	 * dialog; the listener is a plain field and must be set again after that.
	 */
	public static InputPasswordDialog newInstance(String ssid) {
		InputPasswordDialog inputPasswordDialog = new InputPasswordDialog();
		Bundle bundle = new Bundle();
		bundle.putString(SSID, ssid);
		inputPasswordDialog.setArguments(bundle);
		return inputPasswordDialog;
	}

	public void setOnInputCompletionListener(OnInputCompletionListener listener) {
		mOnInputCompletionListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Requires creation through newInstance; without arguments this line throws.
		mSsid = getArguments().getString(SSID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_input_password, container, false);
		TextView tvSsid = (TextView) view.findViewById(R.id.tv_ssid);
		tvSsid.setText(mSsid);
		etPassword = (EditText) view.findViewById(R.id.et_password);
		view.findViewById(R.id.tv_cancel).setOnClickListener(onBtnClickListener);
		view.findViewById(R.id.tv_confirm).setOnClickListener(onBtnClickListener);
		return view;
	}

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_cancel:
				dismiss();
				break;
			case R.id.tv_confirm:
				// Read before dismiss, and passed on as typed, empty text included.
				String pwd = etPassword.getText().toString();
				dismiss();
				// With no listener, confirm only closes the dialog.
				if (mOnInputCompletionListener != null) {
					mOnInputCompletionListener.onCompletion(mSsid, pwd);
				}
				break;
			}
		}
	};

	public interface OnInputCompletionListener {
		void onCompletion(String ssid, String pwd);
	}
}
