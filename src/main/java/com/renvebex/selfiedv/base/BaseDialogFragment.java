package com.renvebex.selfiedv.base;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;

/**
 * Platform DialogFragment: its subclasses are shown with the activity's getFragmentManager().
 */
public class BaseDialogFragment extends DialogFragment {

	// Set in show(), before the transaction runs, so a second show() guarded by isShowing() is
	// skipped
	private boolean isShowing = false;

	@Override
	public void show(FragmentManager manager, String tag) {
		isShowing = true;
		super.show(manager, tag);
	}

	@Override
	public void dismiss() {
		isShowing = false;
		super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isShowing = false;
		super.onDismiss(dialog);
	}

	public boolean isShowing() {
		return isShowing;
	}
}
