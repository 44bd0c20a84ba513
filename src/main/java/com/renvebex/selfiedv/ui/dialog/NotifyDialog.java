/*
 * Builds a translucent full-screen dialog fragment that shows either a title or a looping progress
 * animation, scrollable content, and up to three buttons (negative, a single middle confirm, and
 * positive). Each newInstance overload packs a different set of these into the arguments. onCreate
 * copies them into fields, onCreateView hides every part whose id is 0, and onStart sizes the
 * window from the screen. Clicks are not handled here: each button casts the hosting activity to
 * the matching listener interface and passes it the request code, so callers use that code to tell
 * dialogs apart.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseDialogFragment;
import com.renvebex.selfiedv.util.Dbug;

public class NotifyDialog extends BaseDialogFragment {

	private final String tag = getClass().getSimpleName();
	
	private TextView mTitle;
	private TextView mContent;
	private TextView mNegativeButtonText;
	private TextView mConfirmButtonText;
	private TextView mPositiveButtonText;
	private View mDividerView;
	private ImageView mProgressBar;

	/**
	 * Id fields use 0 for a part that is not shown, and -1 for a title or content taken from the
	 * title and content strings instead of from resources.
	 */
	private int mRequestCode = 0;
	private int mTitleId = 0;
	private int mContentId = 0;
	private int mNegativeButtonId = 0;
	private int mConfirmButtonId = 0;
	private int mPositiveButtonId = 0;
	private boolean mShowProgressBar = false;

	private static final String SHOW_PROGRESSBAR = "showProgressBar";
	private static final String CONTENT_ID = "contentId";
	private static final String CONTENT_STRING = "content_string";
	private static final String CONFIRM_TEXT_ID = "confirmTextId";
	private static final String POSITIVE_TEXT_ID = "positiveTextId";
	private static final String REQUEST_CODE = "request_code";
	private static final String TITLE_ID = "titleId";
	private static final String TITLE_STRING = "title_string";
	private static final String NEGATIVE_TEXT_ID = "negativeTextId";

	private String title = "";
	private String content = "";

	/**
	 * Progress-only form. With no title id, onCreateView hides the title and shows the spinner
	 * when showProgressBar is true. With no button ids, the divider and line follow the progress
	 * flag.
	 */
	public static NotifyDialog newInstance(boolean showProgressBar, int contentId) {
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean(SHOW_PROGRESSBAR, showProgressBar);
		bundle.putInt(CONTENT_ID, contentId);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}

	/**
	 * Same as above, plus a single middle confirm button that reports requestCode.
	 */
	public static NotifyDialog newInstance(boolean showProgressBar,
			int contentId, int confirmTextId, int requestCode) {
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean(SHOW_PROGRESSBAR, showProgressBar);
		bundle.putInt(CONTENT_ID, contentId);
		bundle.putInt(CONFIRM_TEXT_ID, confirmTextId);
		bundle.putInt(REQUEST_CODE, requestCode);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}

	public static NotifyDialog newInstance(int titleId, int contentId,
			int confirmTextId, int requestCode) {
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_ID, titleId);
		bundle.putInt(CONTENT_ID, contentId);
		bundle.putInt(CONFIRM_TEXT_ID, confirmTextId);
		bundle.putInt(REQUEST_CODE, requestCode);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}

	/**
	 * Two-button form, with negative on the left and positive on the right. The confirm id stays
	 * 0, so the middle button is hidden and the divider is shown between the two buttons.
	 */
	public static NotifyDialog newInstance(int titleId, int contentId,
			int negativeTextId, int positiveTextId, int requestCode) {
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_ID, titleId);
		bundle.putInt(CONTENT_ID, contentId);
		bundle.putInt(NEGATIVE_TEXT_ID, negativeTextId);
		bundle.putInt(POSITIVE_TEXT_ID, positiveTextId);
		bundle.putInt(REQUEST_CODE, requestCode);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}
	
	/**
	 * Text form: the -1 title and content ids tell onCreateView to show the passed strings rather
	 * than look up resources.
	 */
	public static NotifyDialog newInstance(String title, String content,
			int negativeTextId, int positiveTextId, int requestCode){
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_ID, -1);
		bundle.putInt(CONTENT_ID, -1);
		bundle.putString(TITLE_STRING, title);
		bundle.putString(CONTENT_STRING, content);
		bundle.putInt(NEGATIVE_TEXT_ID, negativeTextId);
		bundle.putInt(POSITIVE_TEXT_ID, positiveTextId);
		bundle.putInt(REQUEST_CODE, requestCode);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}

	public static NotifyDialog newInstance(String title, String content,
			int confirmTextId, int requestCode){
		NotifyDialog notifyDialog = new NotifyDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_ID, -1);
		bundle.putInt(CONTENT_ID, -1);
		bundle.putString(TITLE_STRING, title);
		bundle.putString(CONTENT_STRING, content);
		bundle.putInt(CONFIRM_TEXT_ID, confirmTextId);
		bundle.putInt(REQUEST_CODE, requestCode);
		notifyDialog.setArguments(bundle);
		return notifyDialog;
	}
	
	
	/**
	 * Values set here are read only by onCreateView. onCreate overwrites mContentId and
	 * mNegativeButtonId from the arguments that every factory sets, so these setters take effect
	 * only when called after onCreate and before the view is built.
	 */
	public void setContent(int contentId) {
		this.mContentId = contentId;
	}

	/**
	 * Sets the -1 marker so onCreateView shows this string instead of a resource.
	 */
	public void setContent(String content) {
		this.mContentId = -1;
		this.content = content;
	}

	public void setNegativeText(int negativeTextId) {
		this.mNegativeButtonId = negativeTextId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setCancelable(true);

		// getInt returns 0 for keys a factory did not write, so absent buttons read as 0 (hidden).
		// title and content become null unless a string form was used.
		if (getArguments() != null) {
			mShowProgressBar = getArguments().getBoolean(SHOW_PROGRESSBAR);
			mContentId = getArguments().getInt(CONTENT_ID);
			mConfirmButtonId = getArguments().getInt(CONFIRM_TEXT_ID);
			mTitleId = getArguments().getInt(TITLE_ID);
			mNegativeButtonId = getArguments().getInt(NEGATIVE_TEXT_ID);
			mPositiveButtonId = getArguments().getInt(POSITIVE_TEXT_ID);
			title = getArguments().getString(TITLE_STRING);
			content = getArguments().getString(CONTENT_STRING);
			mRequestCode = getArguments().getInt(REQUEST_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notify_dialog, container, false);

		mTitle = (TextView) view.findViewById(R.id.tv_title);
		mContent = (TextView) view.findViewById(R.id.tv_content);
		mNegativeButtonText = (TextView) view.findViewById(R.id.tv_left);
		mConfirmButtonText = (TextView) view.findViewById(R.id.tv_middle);
		mPositiveButtonText  = (TextView)view.findViewById(R.id.tv_right);
		mDividerView = view.findViewById(R.id.divider_id);
		View line = view.findViewById(R.id.line_id);
		mContent.setMovementMethod(ScrollingMovementMethod.getInstance());

		mProgressBar = (ImageView) view.findViewById(R.id.iv_loading_wait);
		// The loading image's background must be an AnimationDrawable or this cast fails. It is
		// started on every build, even when the image is later hidden.
		AnimationDrawable animationDrawable = (AnimationDrawable) mProgressBar.getBackground();
        animationDrawable.start();
		// The title and the progress animation share the top area. Any nonzero title id hides the
		// progress, so only a titleless dialog can show it.
		if (mTitleId != 0) {
			mProgressBar.setVisibility(View.GONE);
			if (mTitleId == -1) {
				mTitle.setText(title);
			} else {
				mTitle.setText(getResources().getString(mTitleId));
			}
		} else {
			mTitle.setVisibility(View.GONE);
			// 显示进度指示器
			if (mShowProgressBar) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		// Content follows the same 0/-1 rule as the title; with -1 the content string is shown.
		// The scrolling movement method set above lets long text scroll inside the fixed-size
		// window.
		if(mContentId != 0){
			mContent.setVisibility(View.VISIBLE);
			if (mContentId == -1) {
				mContent.setText(content);
			} else {
				mContent.setText(getResources().getString(mContentId));
			}
		} else {
			mContent.setVisibility(View.GONE);
		}
		
		if (mNegativeButtonId != 0) {
			mNegativeButtonText.setVisibility(View.VISIBLE);
			mNegativeButtonText.setText(getResources().getString(mNegativeButtonId));
		} else {
			mNegativeButtonText.setVisibility(View.GONE);
		}

		// The confirm button replaces the left/right pair: it shows the line and hides the middle
		// divider. Without it, a progress dialog hides both lines, while other dialogs show both
		// so the negative and positive buttons stay separated.
		if (mConfirmButtonId != 0) {
			line.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.GONE);
			mConfirmButtonText.setVisibility(View.VISIBLE);
			mConfirmButtonText.setText(getResources().getString(mConfirmButtonId));
		} else{
			mConfirmButtonText.setVisibility(View.GONE);
			if (mShowProgressBar) {
				line.setVisibility(View.GONE);
				mDividerView.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
				mDividerView.setVisibility(View.VISIBLE);
			}
		}

		if(mPositiveButtonId != 0){
			mPositiveButtonText.setVisibility(View.VISIBLE);
			mPositiveButtonText.setText(getResources().getString(mPositiveButtonId));
		} else {
			mPositiveButtonText.setVisibility(View.GONE);
		}
		
		mConfirmButtonText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host activity must implement OnConfirmClickListener whenever a confirm
				// button is shown, or this cast throws ClassCastException on click. The dialog
				// does not dismiss itself here; dismissing is left to the listener.
				OnConfirmClickListener confirmClickListener = (OnConfirmClickListener) getActivity();
				confirmClickListener.onConfirmClick(mRequestCode);
			}
		});
		
		mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The negative button has the same contract: the activity implements
				// OnNegativeClickListener and receives the request code from the factory.
				OnNegativeClickListener negativeClickListener = (OnNegativeClickListener) getActivity();
				negativeClickListener.onNegativeClick(mRequestCode);
			}
		});

		mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnPositiveClickListener positiveClickListener = (OnPositiveClickListener) getActivity();
				positiveClickListener.onPositiveClick(mRequestCode);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dbug.d(tag, "onStart.............:");

		// The window size starts at 100 by 100 pixels, and that size is kept only when the
		// orientation is neither landscape nor portrait.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = 100;
		params.height = 100;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Landscape scales from heightPixels and portrait from widthPixels. For example, a
		// portrait width of 1080 gives 864 by 648, and a landscape height of 1080 gives 864 by
		// 810.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			params.width = metrics.heightPixels * 4 / 5;
			params.height = metrics.heightPixels * 3 / 4;
		} else if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			params.width = metrics.widthPixels * 4 / 5;
			params.height = metrics.widthPixels * 3 / 5;
		}

		params.gravity = android.view.Gravity.CENTER;
		getDialog().getWindow().setAttributes(params);
	}

	/**
	 * Implemented by the hosting activity. requestCode is the value given to newInstance, or 0
	 * when the factory took none.
	 */
	public interface OnConfirmClickListener{
		public void onConfirmClick(int requestCode);
	}

	public interface OnNegativeClickListener{
		public void onNegativeClick(int requestCode);
	}
	
	public interface OnPositiveClickListener{
		public void onPositiveClick(int requestCode);
	}
}
