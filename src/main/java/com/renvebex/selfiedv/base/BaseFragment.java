/*
 * Base for the app's fragments. It takes the MainApplication singleton when the object is built,
 * and holds an EventBus registration from onCreate to onDestroy when the subclass has subscribers.
 * It offers toast helpers on the application context and requests location and storage permissions
 * on Android M and later. Subclasses that override onCreate or onDestroy must call super, or
 * registration and unregistration are skipped.
 */
package com.renvebex.selfiedv.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.renvebex.selfiedv.MainApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Registers with EventBus only the subclasses that have @Subscribe methods: EventBus throws on a
 * subscriber without any.
 */
public class BaseFragment extends Fragment {

	/**
	 * Read once, at construction. Toasts use this application context, so they work while the
	 * fragment is detached.
	 */
	protected MainApplication mApplication = MainApplication.getApplication();

	private static final int REQUEST_PERMISSIONS_CODE = 0x0100;
	// Wi-Fi scan results need location on Android M and later
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (hasSubscribeMethod()) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroy() {
		// Guarded because onCreate skips registration for fragments without subscribers.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	private boolean hasSubscribeMethod() {
		// getMethods lists only public methods, inherited ones included. So a @Subscribe method
		// must be public to be found here, as EventBus requires anyway.
		for (Method method : getClass().getMethods()) {
			if (method.isAnnotationPresent(Subscribe.class)) {
				return true;
			}
		}
		return false;
	}

	public void showToastShort(int resId) {
		Toast.makeText(mApplication, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastShort(String msg) {
		Toast.makeText(mApplication, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(int resId) {
		Toast.makeText(mApplication, resId, Toast.LENGTH_LONG).show();
	}

	public void showToastLong(String msg) {
		Toast.makeText(mApplication, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks for the permissions not granted yet (Android M and later).
	 */
	public void checkPermission() {
		// All four permissions are requested, even when only some are missing. The result goes to
		// this fragment's onRequestPermissionsResult with REQUEST_PERMISSIONS_CODE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasRequestAllPermissions()) {
			requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS_CODE);
		}
	}

	/**
	 * true when every permission in PERMISSIONS is granted.
	 */
	public boolean hasRequestAllPermissions() {
		for (String permission : PERMISSIONS) {
			// ContextCompat also runs below M, where permissions from the manifest report granted.
			// Any single missing one returns false at once.
			if (ContextCompat.checkSelfPermission(mApplication, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
