package com.renvebex.selfiedv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part under Robolectric: the phone's Wi-Fi, starting the services the app asks
 * for, running the main looper, reading the screen and taking screenshots.
 */
public class AppHost {
	private final List<Object> services = new ArrayList<>();
	private ActivityController<MainFunctionActivity> launched;

	public AppHost() {
		System.setProperty("selfiedv.device.ip", "127.0.0.1");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the phone on the given Wi-Fi network (null: Wi-Fi on, not connected). */
	public static void joinWifi(String ssid) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : "\"" + ssid + "\"");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
				: NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ni);
	}

	public MainFunctionActivity launch() {
		ActivityController<MainFunctionActivity> c = Robolectric.buildActivity(MainFunctionActivity.class).setup();
		launched = c;
		idle(300);
		return c.get();
	}

	/**
	 * Runs the main looper and the services the app started, for the given time; the app's clock
	 * moves with the real one, so delayed messages run.
	 */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			runServices();
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	/** Idles until the condition holds or the time is up; returns the condition. */
	public boolean idleUntil(long ms, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(20);
		}
		return done.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts of the visible TextViews (buttons included) under the view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	public static File screenshot(View root, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/screenshots/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs what the main looper has due in the next ms of simulated time (postDelayed), then idles. */
	public void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		idle(50);
	}

	/** What the phone's Wi-Fi scan finds: SSID, capabilities pairs (without "WPA": an open network). */
	public static void scan(String... ssidsAndCapabilities) {
		List<android.net.wifi.ScanResult> results = new ArrayList<>();
		for (int i = 0; i < ssidsAndCapabilities.length; i += 2) {
			results.add(org.robolectric.shadows.ShadowScanResult.newInstance(ssidsAndCapabilities[i],
					"00:11:22:33:44:0" + i, ssidsAndCapabilities[i + 1], -50, 2412));
		}
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	/** Launches with the Android M hint already seen, so nothing covers the screen; see close(). */
	public MainFunctionActivity launchHinted() {
		app().getSharedPreferences("ptop_sharedpreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("has_android_m_dlg_show", true).commit();
		launched = Robolectric.buildActivity(MainFunctionActivity.class).setup();
		idle(300);
		return launched.get();
	}

	/**
	 * Closes the channel and destroys the launched activity, which frees the stream port 2224
	 * (EventBus and the SDK keep their state between tests).
	 */
	public void close() {
		com.jieli.lib.stream.tools.CommandHub.getInstance().close();
		if (launched != null) {
			idle(100); // what is on its way still reaches a live activity
			launched.pause().stop().destroy();
			launched = null;
		}
	}

	/**
	 * With the camera stand-in running: the phone on the camera Wi-Fi, the app launched, "My camera
	 * list" opens, the one camera is picked by itself and the camera's first replies are in.
	 */
	public MainFunctionActivity launchConnected() {
		joinWifi("wifi_camera_test");
		scan("wifi_camera_test", "[WPA2-PSK-CCMP][ESS]");
		MainFunctionActivity activity = launchHinted();
		activity.findViewById(R.id.rl_my_camera_list).performClick();
		later(1600);
		idleUntil(5000, () -> com.renvebex.selfiedv.tool.CommandManager.getInstance().getDeviceStatus("0012") != null);
		idle(300); // the replies' broadcasts
		return activity;
	}
}
