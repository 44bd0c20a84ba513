/*
 * Tests drive the app's update checks, APK and firmware downloads, feedback posting and the drawer
 * against a local UpdateServer and a Camera on this machine. Each test writes release JSON and
 * files into the temporary folder the server serves, launches MainFunctionActivity, and waits for
 * the UpdateChecker and FirmwareUpdateChecker isPressed flags to clear before it reads toasts,
 * fragments found by tag, or EventBus events gathered by Seen. Networks are changed with
 * AppHost.joinWifi; switchTo also broadcasts the change as the system would. setUp and tearDown
 * bracket every test, so no server, camera, screen, subscriber or proxy setting outlives it.
 */
package com.renvebex.selfiedv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.renvebex.common.feedback.FeedBackActivity;
import com.renvebex.common.firmwareupdate.FirmwareUpdateChecker;
import com.renvebex.common.firmwareupdate.UpdateFirmwareDialog;
import com.renvebex.common.http.VolleyManager;
import com.renvebex.common.update.StorageUtils;
import com.renvebex.common.update.UpdateChecker;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.dialog.NotifyDialog;
import com.renvebex.selfiedv.util.PreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import com.sun.net.httpserver.HttpServer;

import standin.camera.Camera;
import standin.updateserver.UpdateServer;

/** App and firmware updates, feedback and the drawer, with the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** The camera's version text as stored in device_version_msg (format of ParseHelper.parseDeviceVersionText). */
	static final String DEVICE_VERSION_TEXT = "product=SelfieDV;firmware=1.0.0";
	/**
	 * The toast expected once the camera has taken the uploaded firmware; uploadedOnReconnection
	 * checks for it.
	 */
	static final String UPDATED = "Update complete";

	/**
	 * Its root is the server's release folder: release() and firmware() write there, and the
	 * feedback test reads feedback.txt from it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppHost host = new AppHost();
	/**
	 * Every controller that launch() or the feedback test starts; tearDown pauses, stops and
	 * destroys each one, so a test that destroys a screen itself removes it from this list first.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Registered on the default EventBus in setUp and unregistered in tearDown.
	 */
	private final Seen seen = new Seen();
	private UpdateServer server;
	private Camera camera;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.app();
		// The server serves whatever the tests put into the temporary folder.
		server = UpdateServer.start(tmp.getRoot());
		// With the JVM proxy properties pointing at the server's port, plain-HTTP requests that
		// honour them reach it whatever host the URL names, such as updates.example.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		EventBus.getDefault().register(seen);
		// Tests start on a network with internet access; joining "wifi_camera_7" is how they put
		// the phone on a camera network instead.
		AppHost.joinWifi("HomeNet");
		// The media folder sits under the temporary root, and Camera derives its UUID from that
		// folder's path.
		camera = Camera.start(tmp.newFolder("media"));
	}

	@After
	public void tearDown() {
		// Unregistering first keeps events from downloads that are still running out of the next
		// test's Seen.
		EventBus.getDefault().unregister(seen);
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		host.close();
		camera.stop();
		server.stop();
		// Cleared so that no later test class inherits a proxy on a port that is closed by then.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void appUpdateAtStartOffersNewerVersionUntilDontRemind() throws Exception {
		// Version code 2 is newer than the app's own 1.0.0 (code 1), which the drawer and feedback
		// tests also expect.
		release("selfieDV", "2.0.0", 2, "SelfieDV_2.0.0.apk", "1.8F", 10);
		// On a camera network the start-up check offers nothing; back on HomeNet the same release
		// is offered.
		AppHost.joinWifi("wifi_camera_7");
		assertNull(launch().getSupportFragmentManager().findFragmentByTag("UpdateDialog"));
		AppHost.joinWifi("HomeNet");
		Dialog d = dialog(launch(), "UpdateDialog");
		// The size "1.8F" is shown as "1.8M", and the note comes from the release's zh_CN field.
		assertEquals("New version: 2.0.0\nSize: 1.8M\n\n修复 Fixes\n", text(d, R.id.update_dialog_content));
		// the layout's width of 300dp, so that the note and the buttons stay readable
		assertEquals(300 * app.getResources().getDisplayMetrics().density, ((View) d.findViewById(R.id.update_dialog_title).getParent()).getWidth(), 1);
		((CheckBox) d.findViewById(R.id.update_dialog_chkbox)).setChecked(true);
		// With "don't remind" checked, cancelling stores the choice, so the next launch shows no
		// dialog for the same version.
		d.findViewById(R.id.update_dialog_cancle_btn).performClick();
		assertNull(launch().getSupportFragmentManager().findFragmentByTag("UpdateDialog"));
	}

	@Test
	public void manualAppUpdateDownloadsApkWithProgressAndOpensInstaller() throws Exception {
		// 300,000 bytes gives the download enough chunks for its notification to show progress;
		// the returned bytes are compared with the downloaded file.
		byte[] apk = release("selfieDV", "2.0.0", 2, "SelfieDV_2.0.0.apk", "0.3F", 300_000);
		// Marking 2.0.0 as not to be offered keeps the start-up check quiet, as asserted next,
		// while the manual check from the drawer still offers it.
		PreferencesHelper.putStringValue(app, "not_tips_version_name", "2.0.0");
		MainFunctionActivity a = launch();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("UpdateDialog"));
		// Robolectric reads no certificates from an archive: the host is told what it holds
		Signature sig = new Signature("0a0b0c");
		// The installed package and the archive at the download path get the same signature, so
		// the downloaded APK passes the signature comparison; apkSignedOtherwiseIsDeleted sets
		// neither and sees the file deleted.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { sig };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { sig };
		File target = new File(StorageUtils.getCacheDirectory(app), "SelfieDV_2.0.0.apk");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), archive);

		drawerClick(a, R.id.rl_app_update);
		Dialog d = dialog(a, "UpdateDialog");
		// A manual offer hides the row for ignoring this version.
		assertEquals(View.GONE, d.findViewById(R.id.ignore_version_ll).getVisibility());
		d.findViewById(R.id.update_dialog_ok_btn).performClick();
		// The download dialog lives in the platform fragment manager, not the support one, and its
		// transaction must run before it can be found by tag.
		a.getFragmentManager().executePendingTransactions();
		assertNotNull(a.getFragmentManager().findFragmentByTag("downloadingFileDialog"));
		assertTrue(host.idleUntil(10000, () -> seen.apk != null));
		assertTrue(seen.apk.getDownloadIfSuccess());
		assertArrayEquals(apk, Files.readAllBytes(seen.apk.getDownloadFile().toPath()));
		// Seen copied the notification text when the download event arrived, so this is the text
		// at the moment of completion.
		assertEquals("Downloaded 100%", seen.notice);
		Intent installer = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertNull(a.getFragmentManager().findFragmentByTag("downloadingFileDialog"));
	}

	@Test
	public void apkSignedOtherwiseIsDeleted() throws Exception {
		// Without the signature setup of the previous test, the archive's signature cannot match
		// the installed one.
		release("selfieDV", "2.0.0", 2, "SelfieDV_2.0.0.apk", "0.3F", 1000);
		PreferencesHelper.putStringValue(app, "not_tips_version_name", "2.0.0");
		MainFunctionActivity a = launch();
		drawerClick(a, R.id.rl_app_update);
		dialog(a, "UpdateDialog").findViewById(R.id.update_dialog_ok_btn).performClick();
		assertTrue(host.idleUntil(10000, () -> seen.apk != null));
		assertFalse(seen.apk.getDownloadIfSuccess());
		assertFalse(seen.apk.getDownloadFile().exists());
		assertEquals("Network error, download stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manualAppCheckTellsNewestOrUnreachableAndRefusesOnCameraWifi() throws Exception {
		// The release equals the installed version, so the manual check reports it as the latest.
		release("selfieDV", "1.0.0", 1, "SelfieDV_1.0.0.apk", "1.8F", 10);
		MainFunctionActivity a = launch();
		drawerClick(a, R.id.rl_app_update);
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		// From here on, requests go to port 1, where the tests run no server.
		unreachable();
		drawerClick(a, R.id.rl_app_update);
		assertEquals("Cannot reach the update server", ShadowToast.getTextOfLatestToast());
		AppHost.joinWifi("wifi_camera_7");
		// Each of the three network items refuses on a camera network with the same toast, and
		// nothing is started, so the installer and the feedback screen stay closed.
		for (int item : new int[] { R.id.rl_app_update, R.id.rl_app_firmware_update, R.id.rl_app_feedback }) {
			ShadowToast.reset();
			drawerClick(a, item);
			assertEquals("Please connect to a network with internet access first", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	@Test
	public void manualFirmwareUpdateIsDownloadedThenSentToTheCameraOnReconnection() throws Exception {
		firmware("1.0.10");
		// the app learns the camera's version; its automatic check, with no server answer kept,
		// must not block the manual one
		MainFunctionActivity a = host.launchConnected();
		CommandHub.getInstance().close(); // leaving the camera's network ends the channel
		switchTo("HomeNet");
		// A camera network in the scan results gives the app a camera to rejoin after the
		// download.
		AppHost.scan("wifi_camera_test", "[ESS]");
		drawerClick(a, R.id.rl_app_firmware_update);
		Dialog d = dialog(a, "UpdateFirmwareDialog");
		assertTrue(text(d, R.id.update_dialog_content).startsWith("New version: 1.0.10\n"));
		d.findViewById(R.id.update_dialog_ok_btn).performClick();
		assertTrue(host.idleUntil(10000, () -> seen.firmware != null));
		// The download is always stored under this name in SelfieDV/Upload of external storage,
		// whatever the release file is called.
		File file = new File(Environment.getExternalStorageDirectory(), "SelfieDV/Upload/JL_AC51.bfu");
		assertEquals("1.0.10", Files.readString(file.toPath()));
		host.idle(100);
		// The success dialog is a platform fragment, looked up by its tag in getFragmentManager.
		NotifyDialog done = (NotifyDialog) a.getFragmentManager().findFragmentByTag("downloadFirmwareSuccessDialog");
		assertTrue(AppHost.texts(done.getView()).contains("Firmware downloaded. Send it to the camera now?"));
		done.getView().findViewById(R.id.tv_right).performClick();
		// Gives the delayed pick of the scanned camera time to run before the phone joins it.
		host.later(1600); // the camera found is picked
		uploadedOnReconnection(a);
	}

	@Test
	public void automaticFirmwareUpdateOnConnectionDownloadsElsewhereThenReconnects() throws Exception {
		firmware("1.0.10");
		// an earlier download of 1.0.9 (older, though it sorts higher as text) is kept
		File stale = new File(Environment.getExternalStorageDirectory(), "SelfieDV/Upload/JL_AC51.bfu");
		write(stale, 10);
		PreferencesHelper.putStringValue(app, "download_firmwork_file_version", "1.0.9");
		PreferencesHelper.putStringValue(app, "download_firmwork_file_path", stale.getAbsolutePath());
		AppHost.scan("wifi_camera_test", "[ESS]");
		// Launched with a hint and no camera connected, so the firmware check cannot yet compare.
		MainFunctionActivity a = host.launchHinted();
		// checked at home before the camera was ever connected: the server's answer is kept
		drawerClick(a, R.id.rl_app_firmware_update);
		assertEquals("Camera version unknown; connect to the camera first", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.rl_my_camera_list).performClick();
		host.later(1600);
		// Joins whichever network the app asked the system for, as the phone would.
		switchTo(requested());
		// the camera's version is learnt: compared with the kept answer, on the camera's Wi-Fi
		assertTrue(host.idleUntil(5000, () -> a.getSupportFragmentManager().findFragmentByTag("UpdateFirmwareDialog") != null));
		dialog(a, "UpdateFirmwareDialog").findViewById(R.id.update_dialog_ok_btn).performClick();
		host.idle(100);
		// Accepting the offer ends the command channel, since the download needs a network with
		// internet access.
		assertFalse(CommandHub.getInstance().isActive());
		switchTo("HomeNet"); // the phone falls back to a network with internet access
		// Lets the app's delayed steps after the network change run before waiting for the
		// download event.
		host.later(5000);
		assertTrue(host.idleUntil(10000, () -> seen.firmware != null));
		host.idle(100);
		uploadedOnReconnection(a);
	}

	@Test
	public void firmwareOfferedAgainIsDownloadedAgainWhenItsFileIsGone() throws Exception {
		// The preferences say 1.0.10 was downloaded, but no file was written, so accepting must
		// not go straight to uploading; the test checks that a DisconnectDeviceMsg is posted.
		PreferencesHelper.putStringValue(app, "service_device_firmware_version", "1.0.10");
		PreferencesHelper.putStringValue(app, "download_firmwork_file_version", "1.0.10");
		MainFunctionActivity a = launch();
		UpdateFirmwareDialog.newInstance("1.0.10", "Fixes", "http://server.example/version/lastest/JL_AC51_1.0.10.bfu", 0.2f,
				FirmwareUpdateChecker.AUTO_UPDATE).show(a.getSupportFragmentManager(), "UpdateFirmwareDialog");
		host.idle(100);
		dialog(a, "UpdateFirmwareDialog").findViewById(R.id.update_dialog_ok_btn).performClick();
		assertNotNull(seen.disconnect);
	}

	@Test
	public void manualFirmwareCheckFailingAfterTheScreenIsGoneIsQuiet() throws Exception {
		MainFunctionActivity a = launch();
		// The socket accepts the connection but never answers; leaving the try block closes it
		// after the screen is destroyed, so the check fails only then.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the check and answers nothing until closed
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
			a.findViewById(R.id.rl_app_firmware_update).performClick();
			a.getSupportFragmentManager().executePendingTransactions();
			// Removed from screens before it is destroyed here, so tearDown does not destroy it a
			// second time.
			screens.remove(0).pause().stop().destroy();
		}
		// The check must clear its flag without a crash even though its screen is gone.
		assertTrue(host.idleUntil(5000, () -> !FirmwareUpdateChecker.isPressed));
	}

	@Test
	public void manualFirmwareCheckAnsweredWhileTheScreenIsAwayDoesNotCrash() throws Exception {
		firmware("1.0.10");
		PreferencesHelper.putStringValue(app, "device_version_msg", DEVICE_VERSION_TEXT);
		MainFunctionActivity a = launch();
		ActivityController<?> c = screens.remove(0);
		Semaphore go = new Semaphore(0);
		// Each request waits on the semaphore and then answers with the current firmware JSON, so
		// the test decides when the answer arrives and what it holds.
		HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers when let go
		late.createContext("/", ex -> {
			go.acquireUninterruptibly();
			// Read on every request, so the later firmware() call changes the second answer.
			byte[] b = Files.readAllBytes(new File(tmp.getRoot(), "selfie_dv_firmware.json").toPath());
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		late.start();
		System.setProperty("http.proxyPort", String.valueOf(late.getAddress().getPort()));
		// newer firmware found while the user is in another app is offered on return
		firmwareCheckAway(a, () -> c.pause().stop(), go);
		// Coming back to the screen shows the offer that arrived while it was stopped.
		c.restart().resume();
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("UpdateFirmwareDialog"));
		// "newest" found once the screen is gone
		firmware(deviceFirmware());
		firmwareCheckAway(a, () -> c.pause().stop().destroy(), go);
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		late.stop(0);
	}

	/**
	 * Clicks the firmware item, runs away to stop or destroy the screen, and only then releases
	 * the semaphore, so the server's answer always arrives after the screen is away.
	 */
	private void firmwareCheckAway(MainFunctionActivity a, Runnable away, Semaphore go) {
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		a.findViewById(R.id.rl_app_firmware_update).performClick();
		a.getSupportFragmentManager().executePendingTransactions();
		away.run();
		go.release();
		assertTrue(host.idleUntil(5000, () -> !FirmwareUpdateChecker.isPressed));
		// Lets work the check posted to the main thread run before the caller asserts.
		host.idle(100);
	}

	@Test
	public void updateNotificationsDownloadWhenTapped() throws Exception {
		release("selfieDV", "2.0.0", 2, "SelfieDV_2.0.0.apk", "0.3F", 1000);
		firmware("1.0.10");
		PreferencesHelper.putStringValue(app, "not_tips_version_name", "2.0.0");
		// A known camera version lets the firmware notification check compare with the release.
		PreferencesHelper.putStringValue(app, "device_version_msg", DEVICE_VERSION_TEXT);
		MainFunctionActivity a = launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		UpdateChecker.checkForNotification(a, "http://updates.example/version/lastest/");
		assertTrue(host.idleUntil(5000, () -> shadowOf(nm).getNotification(0) != null));
		// Sending the notification's PendingIntent stands for the user's tap, which starts the APK
		// download.
		shadowOf(nm).getNotification(0).contentIntent.send();
		assertTrue(host.idleUntil(10000, () -> seen.apk != null));
		// Cleared so that the firmware notification is the one found under id 0 next.
		nm.cancelAll();
		FirmwareUpdateChecker.checkForNotification(a, "http://updates.example/version/lastest/");
		assertTrue(host.idleUntil(5000, () -> shadowOf(nm).getNotification(0) != null));
		shadowOf(nm).getNotification(0).contentIntent.send();
		assertTrue(host.idleUntil(10000, () -> seen.firmware != null));
		// The completed download records its version under this key, the one the automatic flow
		// compares against.
		assertEquals("1.0.10", PreferencesHelper.getSharedPreferences(app).getString("download_firmwork_file_version", ""));
	}

	@Test
	public void requestsOfAKindAreCancelledByItsTag() {
		// Null listeners are enough because the request is cancelled before any answer can arrive.
		StringRequest r = new StringRequest("http://updates.example/version/lastest/", null, null);
		VolleyManager.addToRequestQueue(r, VolleyManager.GET_REQUEST);
		VolleyManager.getRequestQueue().cancelAll(VolleyManager.GET_REQUEST);
		assertTrue(r.isCanceled());
	}

	/** The phone joins the camera it asked for: the firmware goes up, the camera takes it, the app ends. */
	private void uploadedOnReconnection(MainFunctionActivity a) {
		// Camera takes its version from the uploaded JL_AC51.bfu when told to flash it, so
		// camera.firmware changes only after a complete upload.
		switchTo(requested());
		assertTrue(host.idleUntil(10000, () -> "1.0.10".equals(camera.firmware)));
		assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());
		// After this delay the app is expected to have closed its main screen.
		host.later(2000);
		assertTrue(a.isFinishing());
	}

	@Test
	public void manualFirmwareCheckTellsNewest() throws Exception {
		// The server's release equals the camera's firmware, so there is nothing newer to offer.
		firmware(deviceFirmware());
		PreferencesHelper.putStringValue(app, "device_version_msg", DEVICE_VERSION_TEXT);
		MainFunctionActivity a = launch();
		drawerClick(a, R.id.rl_app_firmware_update);
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("UpdateFirmwareDialog"));
	}

	@Test
	public void feedbackIsCheckedPostedAndStored() throws Exception {
		drawerClick(launch(), R.id.rl_app_feedback);
		ActivityController<FeedBackActivity> c = Robolectric.buildActivity(FeedBackActivity.class,
				shadowOf(AppHost.app()).getNextStartedActivity()).setup();
		screens.add(c);
		FeedBackActivity f = c.get();
		EditText edit = f.findViewById(R.id.content_edt);
		View send = f.findViewById(R.id.finish_btn);
		send.performClick();
		assertEquals("Feedback cannot be empty", ShadowToast.getTextOfLatestToast());
		// 201 characters leave 200 - 201 = -1, which the counter shows.
		edit.setText("x".repeat(201));
		assertEquals("-1", text(f.getWindow().getDecorView(), R.id.length_view));
		send.performClick();
		assertEquals("Feedback is too long (200 characters at most)", ShadowToast.getTextOfLatestToast());
		edit.setText("Great camera");
		// "Great camera" is 12 characters, leaving 200 - 12 = 188.
		assertEquals("188", text(f.getWindow().getDecorView(), R.id.length_view));
		AppHost.joinWifi("wifi_camera_7");
		send.performClick();
		assertEquals("Please connect to a network with internet access first", ShadowToast.getTextOfLatestToast());
		AppHost.joinWifi("HomeNet");
		unreachable();
		send.performClick();
		assertTrue(host.idleUntil(5000, () -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(f.isFinishing());
		// The body {"result":0} is 12 bytes, matching the declared length; the app treats result 0
		// as a failure and keeps the screen open.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers 200 {"result":0}
		refusing.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 12);
			ex.getResponseBody().write("{\"result\":0}".getBytes());
			ex.close();
		});
		refusing.start();
		System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
		ShadowToast.reset();
		send.performClick();
		assertTrue(host.idleUntil(5000, () -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast())));
		refusing.stop(0);
		assertFalse(f.isFinishing());
		// Back to the real server, whose answer lets the post succeed.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		send.performClick();
		f.getSupportFragmentManager().executePendingTransactions();
		// A progress fragment tagged "FeedBackActivity" is shown while the post is in flight.
		assertNotNull(f.getSupportFragmentManager().findFragmentByTag("FeedBackActivity"));
		assertTrue(host.idleUntil(5000, f::isFinishing));
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		// The server stores each post as "versionName (versionCode) appid: text" on its own line.
		assertEquals("1.0.0 (1) selfieDV: Great camera\n",
				Files.readString(new File(tmp.getRoot(), "feedback.txt").toPath()));
	}

	@Test
	public void drawerShowsVersionsAndCleansCache() throws Exception {
		((MainApplication) app).setDeviceUUID("uuid7");
		// 1000 + 2000 + 48 = 3048 bytes, and 3048 / 1024 ≈ 2.98, hence "2.98KB".
		File dir = new File(Environment.getExternalStorageDirectory(), "SelfieDV");
		write(new File(dir, "uuid7/image/a.jpg"), 1000);
		write(new File(dir, "uuid7/video/b.avi"), 2000);
		write(new File(dir, "cache/photoCache/c.jpg"), 48);
		PreferencesHelper.putStringValue(app, "device_version_msg", DEVICE_VERSION_TEXT);
		MainFunctionActivity a = launch();
		View menu = a.findViewById(R.id.nv_menu);
		assertEquals("V1.0.0", text(menu, R.id.tv_app_vision));
		assertEquals("2.98KB", text(menu, R.id.tv_clean_cache_size));
		drawerClick(a, R.id.rl_app_clean_cache);
		assertEquals("Cache cleaned", ShadowToast.getTextOfLatestToast());
		assertEquals("0B", text(menu, R.id.tv_clean_cache_size));
		// Cleaning removes the device's image folder and the photo cache, and the size then reads
		// "0B".
		assertFalse(new File(dir, "uuid7/image").exists() || new File(dir, "cache/photoCache").exists());
		drawerClick(a, R.id.rl_app_clean_cache);
		assertEquals("The cache is already empty", ShadowToast.getTextOfLatestToast());
		// The drawer's firmware line is "V" plus the version parsed from device_version_msg.
		assertEquals("V" + deviceFirmware(), text(menu, R.id.tv_firmware_vision));
	}


	/** The firmware version in DEVICE_VERSION_TEXT. */
	private static String deviceFirmware() {
		return ParseHelper.parseDeviceVersionText(DEVICE_VERSION_TEXT).getFirmwareVersion();
	}

	/** Puts a release for appid (its JSON and a file of the given size) into the server's folder. */
	private byte[] release(String appid, String name, int code, String path, String size, int bytes) throws Exception {
		// The JSON carries both notes: en is "Fixes" and zh_CN is "修复 Fixes".
		Files.writeString(new File(tmp.getRoot(), appid + ".json").toPath(), "{\"appid\":\"" + appid
				+ "\",\"en\":\"Fixes\",\"zh_CN\":\"修复 Fixes\",\"versionname\":\"" + name + "\",\"versioncode\":" + code
				+ ",\"versionpath\":\"" + path + "\",\"size\":\"" + size + "\"}");
		// The release file sits next to its JSON under the name given in versionpath.
		return write(new File(tmp.getRoot(), path), bytes);
	}

	/** A firmware release whose file holds its version as text (the camera takes it from there). */
	private void firmware(String version) throws Exception {
		// Firmware releases use appid selfie_dv_firmware and code 0, and their file starts empty.
		release("selfie_dv_firmware", version, 0, "JL_AC51_" + version + ".bfu", "0.2M", 0);
		// Overwritten with the version text, which Camera reads as its new version when it
		// flashes.
		Files.writeString(new File(tmp.getRoot(), "JL_AC51_" + version + ".bfu").toPath(), version);
	}

	/** Plays the OS: the phone is on the network and the system says so. */
	private void switchTo(String ssid) {
		AppHost.joinWifi(ssid);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo());
		// The broadcast carries the active network's info as the extra, so the app's receiver sees
		// what the system would send.
		app.sendBroadcast(changed);
		// Lets the delayed reactions to the change run.
		host.later(600);
	}

	/** The network the app last asked the system to join. */
	private String requested() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi configurations keep the SSID in double quotes, which are stripped to compare with
		// plain names.
		return shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID.replace("\"", "");
	}

	private static byte[] write(File file, int bytes) throws Exception {
		byte[] data = new byte[bytes];
		// Seeding with the size makes the content repeatable; a size of 0 writes an empty file.
		new Random(bytes).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private static void unreachable() {
		System.setProperty("http.proxyPort", "1");
	}

	/** Starts the main screen and waits for its app update check. */
	private MainFunctionActivity launch() {
		ActivityController<MainFunctionActivity> c = Robolectric.buildActivity(MainFunctionActivity.class).setup();
		screens.add(c);
		// Idling first lets the start-up check begin, so the isPressed flag it sets is in place
		// before it is polled.
		host.idle(300);
		// Every caller thus gets a screen whose app update check has already finished.
		assertTrue(host.idleUntil(5000, () -> !UpdateChecker.isPressed));
		return c.get();
	}

	/** Opens the drawer, clicks the item and waits for the checks it started. */
	private void drawerClick(MainFunctionActivity a, int item) {
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		a.findViewById(item).performClick();
		// The first idle lets the click start its checks; the wait covers both checkers, and the
		// final idle runs what they posted once they are done.
		host.idle(100);
		assertTrue(host.idleUntil(5000, () -> !UpdateChecker.isPressed && !FirmwareUpdateChecker.isPressed));
		host.idle(100);
	}

	private static Dialog dialog(MainFunctionActivity a, String tag) {
		// The fragment must exist under tag in the support manager; the dialog is the one it
		// shows.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** What DownloadService posted, and its notification's text at that moment. */
	public class Seen {
		/**
		 * Volatile because the tests poll these fields in idleUntil conditions while the events
		 * come from the download.
		 */
		volatile Events.DownloadApkState apk;
		volatile Events.DownloadFirmwareState firmware;
		Events.DisconnectDeviceMsg disconnect;
		String notice;

		@Subscribe
		public void on(Events.DownloadApkState e) {
			// Read when the event arrives, so notice holds the download notification's text at
			// completion, or null if id 0 has no notification.
			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			notice = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			apk = e;
		}

		@Subscribe
		public void on(Events.DownloadFirmwareState e) {
			firmware = e;
		}

		@Subscribe
		public void on(Events.DisconnectDeviceMsg e) {
			disconnect = e;
		}
	}
}
