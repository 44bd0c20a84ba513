/*
 * Robolectric tests drive MainFunctionActivity against a camera started fresh in a temporary media
 * folder before each test and stopped, together with the AppHost, after it. Tests either launch
 * already connected, or put the phone on a "home" network with given scan results and open "My
 * camera list". After that, joinRequested plays the OS and joins the requested network only when
 * the key matches. Assertions read the command channel state, status values learnt by
 * CommandManager, saved preferences, the battery icon's resource and the no-connection layout.
 */
package com.renvebex.selfiedv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jieli.lib.stream.tools.CommandHub;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.dialog.InputPasswordDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.camera.Camera;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * Gives each test its own folder for the camera's media files, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppHost host = new AppHost();
	private Camera camera;
	private MainFunctionActivity activity;

	@Before
	public void startCamera() throws Exception {
		camera = Camera.start(tmp.newFolder("media"));
	}

	@After
	public void stopCamera() {
		host.close();
		camera.stop();
	}

	/**
	 * Returns the resource id the battery icon's drawable was created from, so tests can compare
	 * it with mipmap ids such as R.mipmap.ic_battery_full.
	 */
	private int battery() {
		ImageView icon = activity.findViewById(R.id.img_camera_battery_state);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private boolean noConnectionShown() {
		return activity.findViewById(R.id.rl_no_wifi_connect_tips).isShown();
	}

	/**
	 * Looks the dialog up by fragment tag in the framework fragment manager; when no fragment has
	 * that tag the cast yields null and getView throws a NullPointerException.
	 */
	private View dialog(String tag) {
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
	}

	// the phone elsewhere, camera networks in reach: "My camera list"
	private void openCameraList(String... ssidsAndCapabilities) {
		// The phone starts on "home", so the list can offer only the scanned camera networks;
		// launching with the hint and tapping the row opens the device list dialog.
		AppHost.joinWifi("home");
		AppHost.scan(ssidsAndCapabilities);
		activity = host.launchHinted();
		activity.findViewById(R.id.rl_my_camera_list).performClick();
		host.idle(100);
	}

	// plays the OS: the network the app asked for comes up if its key is right
	private WifiConfiguration joinRequested(String key) {
		WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
		// Finds the configuration of the network the app enabled last; the shadow returns a pair
		// whose first element is that network's id.
		WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		// A null key accepts any configuration, as for an open network; otherwise a mismatched key
		// leaves the phone where it was, which is how a wrong password plays out.
		// WifiConfiguration SSIDs are quoted, so the quotes are stripped before joining.
		if (key == null || key.equals(config.preSharedKey)) {
			AppHost.joinWifi(config.SSID.replace("\"", ""));
		}
		host.later(600);
		// Returned so callers can check the key or key management the app chose.
		return config;
	}

	private void typePassword(String pwd) {
		View input = dialog("inputPasswordDialog");
		((EditText) input.findViewById(R.id.et_password)).setText(pwd);
		input.findViewById(R.id.tv_confirm).performClick();
	}

	private String pref(String key) {
		// Reads the app's preference file with null as the default, so assertNull means the key
		// was never saved.
		return AppHost.app().getSharedPreferences("ptop_sharedpreferences", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void oneCameraOnItsWifiIsPickedAndTheChannelOpens() {
		activity = host.launchConnected();
		// An active command channel and the full-battery icon show the camera's status has reached
		// the UI.
		assertTrue(CommandHub.getInstance().isActive());
		assertEquals(R.mipmap.ic_battery_full, battery());
	}

	@Test
	public void severalCamerasAreListedAndAnOpenOneIsJoined() {
		// Of three scanned networks only the two camera networks are offered, so the count is 2;
		// position 1 is wifi_camera_b, whose "[ESS]" capabilities make it open.
		openCameraList("wifi_camera_a", "[WPA2-PSK-CCMP]", "wifi_camera_b", "[ESS]", "home", "[ESS]");
		ListView list = dialog("deviceListDialog").findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(AppHost.texts(dialog("deviceListDialog")).contains("Choose a camera to connect"));
		list.performItemClick(null, 1, 1);
		host.idle(100);
		// Open network: any key is accepted, and the app must have asked for no key management.
		assertTrue(joinRequested(null).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// Waits for a status under "0012", which also drives the battery icon, as proof the
		// channel answered.
		assertTrue(host.idleUntil(5000, () -> CommandManager.getInstance().getDeviceStatus("0012") != null));
		assertEquals("wifi_camera_b", pref("cur_dev_ssid"));
		// For an open camera the stored password is "0".
		assertEquals("0", pref("cur_dev_pwd"));
	}

	@Test
	public void noCameraRescansThreeTimesThenSaysSo() {
		openCameraList();
		// Four rounds: before each broadcast of new scan results the message is still absent, and
		// each round waits 3100 ms; only after the fourth empty scan does "No camera found"
		// appear.
		for (int scan = 0; scan < 4; scan++) {
			assertFalse(AppHost.texts(dialog("deviceListDialog")).contains("No camera found"));
			AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			host.later(3100);
		}
		assertTrue(AppHost.texts(dialog("deviceListDialog")).contains("No camera found"));
	}

	@Test
	public void wifiOffIsSaid() {
		openCameraList("wifi_camera_a", "[ESS]");
		((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.idle(100);
		assertTrue(AppHost.texts(dialog("deviceListDialog")).contains("Wi-Fi is turned off"));
	}

	@Test
	public void savedPasswordJoinsWithoutAsking() {
		// Saves a password under the camera's SSID before launch, the key the app looks it up by.
		AppHost.app().getSharedPreferences("ptop_sharedpreferences", Context.MODE_PRIVATE).edit()
				.putString("wifi_camera_a", "secret1").commit();
		openCameraList("wifi_camera_a", "[WPA2-PSK-CCMP]");
		host.later(1600);
		// The app quotes the saved password in the configuration, so the expected key carries
		// quotes.
		assertEquals("\"secret1\"", joinRequested("\"secret1\"").preSharedKey);
		assertTrue(host.idleUntil(5000, () -> CommandManager.getInstance().getDeviceStatus("0012") != null));
	}

	@Test
	public void askedPasswordJoinsAndIsRemembered() {
		openCameraList("wifi_camera_a", "[WPA2-PSK-CCMP]");
		host.later(1600);
		// a later scan finds the camera again while its password is asked: still one prompt
		AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.later(1600);
		// Counts password prompts among the activity's fragments; the second scan must not add
		// another one.
		assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof InputPasswordDialog).count());
		typePassword("secret2");
		// The join succeeds only because the typed password matches; afterwards the current SSID,
		// the current password and the per-SSID password are all saved.
		joinRequested("\"secret2\"");
		assertTrue(host.idleUntil(5000, () -> CommandManager.getInstance().getDeviceStatus("0012") != null));
		assertEquals("wifi_camera_a", pref("cur_dev_ssid"));
		assertEquals("secret2", pref("cur_dev_pwd"));
		assertEquals("secret2", pref("wifi_camera_a"));
	}

	@Test
	public void wrongPasswordEndsInTheNoConnectionLayout() {
		openCameraList("wifi_camera_a", "[WPA2-PSK-CCMP]");
		host.later(1600);
		typePassword("wrong");
		// The typed key differs from "\"secret2\"", so the phone never joins; after 15 s the app
		// gives up.
		joinRequested("\"secret2\"");
		host.later(15000);
		assertTrue(noConnectionShown());
		assertFalse(CommandHub.getInstance().isActive());
		// A failed password is not saved under the SSID.
		assertNull(pref("wifi_camera_a"));
	}

	@Test
	public void statusVersionAndUuidAreLearntAndBatteryChangesReachTheIcon() {
		activity = host.launchConnected();
		assertEquals(R.mipmap.ic_battery_full, battery());
		assertEquals("0", CommandManager.getInstance().getDeviceStatus("0001"));
		assertTrue(MainApplication.getApplication().isSdcardState());
		// The UUID comes from the camera's "0091" value.
		assertEquals(camera.get("0091"), MainApplication.getApplication().getDeviceUUID());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// Once connected the drawer shows "V1.0.3", where MainScreenTest, with no camera, finds
		// "V1.0.0".
		assertTrue(AppHost.texts(activity.findViewById(R.id.nv_menu)).contains("V1.0.3"));
		// Changing "0012" on the camera must reach the icon without reconnecting; "1" maps to
		// ic_battery_1.
		camera.set("0012", "1");
		assertTrue(host.idleUntil(3000, () -> battery() == R.mipmap.ic_battery_1));
	}

	@Test
	public void droppedConnectionShowsTheNoConnectionLayout() {
		activity = host.launchConnected();
		// Stopping the camera drops the socket; the app must notice within 3 s and close the
		// channel.
		camera.stop();
		assertTrue(host.idleUntil(3000, this::noConnectionShown));
		assertFalse(CommandHub.getInstance().isActive());
	}

	@Test
	public void unansweredHeartbeatsShowTheNoConnectionLayout() throws Exception {
		// The regular camera is stopped so a silent socket can take its command port: it accepts
		// the app's connection and never answers.
		camera.stop();
		try (ServerSocket silent = new ServerSocket(Camera.COMMAND_PORT)) {
			// Accepts one connection on a background thread; the exception raised when
			// try-with-resources closes the socket ends the thread.
			new Thread(() -> {
				try {
					silent.accept();
				} catch (Exception e) {
					// closed
				}
			}).start();
			// Here the phone already sits on the camera's network, so tapping the list connects
			// without a join.
			AppHost.joinWifi("wifi_camera_test");
			AppHost.scan("wifi_camera_test", "[ESS]");
			activity = host.launchHinted();
			activity.findViewById(R.id.rl_my_camera_list).performClick();
			host.later(1600);
			assertTrue(host.idleUntil(3000, () -> CommandHub.getInstance().isActive()));
			host.idle(500); // the live view has set its heartbeat
			// Shortens the heartbeat so missing replies are noticed quickly; it is set after the
			// live view has set its own, which would otherwise replace it.
			CommandHub.getInstance().setHeartbeat(100);
			// With no replies, the no-connection layout must appear within 12 s.
			assertTrue(host.idleUntil(12000, this::noConnectionShown));
		}
	}

	@Test
	public void backRotatesToPortraitThenTwiceExits() {
		activity = host.launchConnected();
		// Copies the current configuration so only the orientation changes; onConfigurationChanged
		// is called by hand to deliver the rotation.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(config);
		// In landscape, back only requests portrait.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(config);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// In portrait the first back only shows a toast; the second finishes the activity and
		// closes the channel.
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(CommandHub.getInstance().isActive());
	}

	@Test
	public void backWhileRecordingAsksAndConfirmStopsIt() {
		activity = host.launchConnected();
		// "0027" on the camera marks recording; the test waits for the app to learn it before
		// pressing back.
		camera.set("0027", "1");
		assertTrue(host.idleUntil(3000, () -> "1".equals(CommandManager.getInstance().getDeviceStatus("0027"))));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.idle(100);
		assertTrue(AppHost.texts(dialog("on_back")).contains("Stop recording?"));
		// tv_right confirms: the camera stops recording and the activity stays open.
		dialog("on_back").findViewById(R.id.tv_right).performClick();
		assertTrue(host.idleUntil(3000, () -> "0".equals(camera.get("0027"))));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anotherKindOfDeviceIsNotAllowed() throws Exception {
		camera.stop();
		// A camera started under another name; after the 3100 ms wait the app rejects it with a
		// toast.
		camera = Camera.start(tmp.newFolder("other"), "OtherCam");
		activity = host.launchConnected();
		host.later(3100);
		assertEquals("This camera is not supported by this app", ShadowToast.getTextOfLatestToast());
	}
}
