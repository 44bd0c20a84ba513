/*
 * Robolectric tests, with native graphics and a fixed 360×640 dp xhdpi screen, run the live view,
 * photo and video controls of MainFunctionActivity against a camera that serves a media folder.
 * setUp empties the phone's DCIM folder, mounts external storage with ample space and installs
 * listeners: each MediaPlayer creation counts as a shutter sound, and each AudioTrack write adds
 * to a sound total. Tests tap controls through click and wait for the camera's reply through
 * until. They check the camera's values, the stream's settings, files in the camera folder or in
 * DCIM, toasts and the drawn picture.
 */
package com.renvebex.selfiedv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.CommandHub;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.lib.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.camera.Camera;
import standin.camera.CameraStream;

/** Live picture, photos and videos, from MainFunctionActivity against the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppHost host = new AppHost();
	/**
	 * shutter counts MediaPlayer instances created, the app's shutter sound; sound totals the
	 * lengths of the PCM arrays written to any AudioTrack.
	 */
	private final AtomicInteger shutter = new AtomicInteger(), sound = new AtomicInteger();
	private Camera camera;
	private File media, dcim;
	private MainFunctionActivity activity;

	@Before
	public void setUp() throws Exception {
		media = tmp.newFolder("media");
		camera = Camera.start(media);
		// DCIM is a fixed path outside the temporary folder, so it is emptied here; otherwise
		// files from an earlier test would spoil counts such as dcim.list().length == 3.
		dcim = new File(PtpConstant.SELFIE_DV_DCIM_PATH);
		dcim.mkdirs();
		for (File f : dcim.listFiles()) {
			f.delete();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Starts with plenty of free space; the segment test shrinks it.
		space(5000000);
		((AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Every media source gets default info, so the app's player can be prepared without a real
		// file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shutter.incrementAndGet());
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> sound.addAndGet(pcm.length));
	}

	@After
	public void tearDown() {
		host.close();
		camera.stop();
	}

	@Test
	public void liveViewShowsTheCameraPicture() throws Exception {
		activity = host.launchConnected();
		View view = activity.findViewById(R.id.surface_video);
		// Waits until over 60% of the sampled pixels match the stream's ground colour, showing
		// that decoded frames are drawn.
		assertTrue(host.idleUntil(5000, () -> groundShare(view) > 0.6));
		assertEquals("1", camera.get("0054")); // the app turned the stream's sound on
		AppHost.screenshot(activity.getWindow().getDecorView(), "live");
	}

	@Test
	public void qualityAndSizeReopenTheStream() {
		activity = host.launchConnected();
		MjpegView view = activity.findViewById(R.id.surface_video);
		assertTrue(host.idleUntil(5000, () -> groundShare(view) > 0.6));
		click(R.id.btn_video_play_quality); // HD -> smooth
		// The stream must be reopened at level 1 and be running again.
		assertTrue(host.idleUntil(3000, () -> camera.stream.level() == 1 && camera.stream.isRunning()));
		assertEquals("Smooth", text(R.id.btn_video_play_quality));
		host.idle(300);
		click(R.id.btn_rts_play_size); // VGA -> HIGH
		// The view's compress size follows the new choice: the width becomes 1280 and the height
		// 720, while the level stays 1.
		assertTrue(host.idleUntil(3000, () -> view.getContrastCompressWidth() == 1280));
		assertEquals(1, camera.stream.level());
		assertEquals(1280, camera.stream.width());
		assertEquals(720, view.getContrastCompressHeight());
		assertEquals("HIGH", text(R.id.btn_rts_play_size));
	}

	@Test
	public void takePhotoSwitchesToPhotoModeThenTheCameraShoots() {
		activity = host.launchConnected();
		click(R.id.imgbtn_screenshot);
		// The first tap only switches the camera to photo mode ("0001" becomes "1"); the second
		// tap shoots.
		until("0001", "1");
		click(R.id.imgbtn_screenshot);
		// The photo lands in the camera's own folder as JPG00001.JPG.
		assertTrue(host.idleUntil(3000, () -> new File(media, "JPG00001.JPG").exists()));
		assertTrue(host.idleUntil(3000, () -> AppHost.texts(activity.findViewById(R.id.container)).contains("Photo saved")));
		// One screen-flash animation and one shutter sound for the one photo.
		assertEquals(1, shadowOf((View) activity.findViewById(R.id.fl_screen_flash)).getAnimations().size());
		assertEquals(1, shutter.get());
	}

	@Test
	public void recordSwitchesToVideoModeThenTheCameraRecords() {
		camera.set("0001", "1");
		activity = host.launchConnected();
		click(R.id.imgbtn_take_video);
		until("0001", "0");
		host.idle(1000); // a tap within 1 s of the last is ignored
		click(R.id.imgbtn_take_video);
		// The second tap starts recording; the record flag must show with an animation.
		until("0027", "1");
		View flag = activity.findViewById(R.id.record_flag);
		assertTrue(flag.isShown());
		assertNotNull(flag.getAnimation());
		// The on-screen timer reaches 00:03 within about three seconds.
		assertTrue(host.idleUntil(3000, () -> text(R.id.tv_take_video_time).equals("00:03")));
		host.idle(1000);
		click(R.id.imgbtn_take_video);
		until("0027", "0");
		assertTrue(AppHost.texts(activity.findViewById(R.id.container)).contains("Video saved"));
		assertFalse(flag.isShown());
		// Stopping leaves a non-empty AVI in the camera folder.
		assertTrue(new File(media, "VID00001.AVI").length() > 0);
	}

	@Test
	public void withoutCardThePhoneTakesTheNextFramesAfterItsSelfTimer() {
		// With "0092" at "0", capture happens on the phone: frames go to DCIM, not to the camera.
		camera.set("0092", "0");
		camera.set("0001", "1");
		camera.set("1004", "1"); // burst of 3
		camera.set("1005", "1"); // self-timer 2 s
		activity = host.launchConnected();
		click(R.id.imgbtn_screenshot);
		host.idle(1100);
		click(R.id.imgbtn_screenshot); // again during the countdown: it starts over
		// The toast shows "2", the first count of the restarted 2-second timer.
		assertEquals("2", ShadowToast.getTextOfLatestToast());
		assertTrue(host.idleUntil(6000, () -> dcim.list().length == 3));
		// After three files exist, another 2.5 s prove that no fourth frame is saved.
		host.idle(2500);
		assertEquals(3, dcim.list().length);
		String[] names = dcim.list();
		// In a name like JPG00001_<14 digits>_2.jpg the shot number sits at index 24 (3 letters, 5
		// digits, underscore, 14 digits, underscore), so sorting on that character orders shots 1
		// to 3.
		Arrays.sort(names, Comparator.comparing(name -> name.charAt(24))); // by shot number
		for (int n = 0; n < 3; n++) {
			assertTrue(names[n], names[n].matches("JPG\\d{5}_\\d{14}_" + (n + 1) + "\\.jpg"));
			// Each saved frame must have been sent to the media scanner.
			assertTrue(scanned(new File(dcim, names[n])));
		}
		// Each of the three shots plays the shutter sound.
		assertEquals(3, shutter.get());
		ImageView gallery = activity.findViewById(R.id.img_btn_gallery);
		// The gallery button shows a thumbnail once frames are saved.
		assertTrue(host.idleUntil(3000, () -> gallery.getDrawable() != null));
	}

	@Test
	public void withoutCardThePhoneRecordsRenamedSegmentsKeepingAtMostTheCap() throws Exception {
		camera.set("0092", "0");
		activity = host.launchConnected();
		camera.set("2002", "1"); // 1-minute segments
		// 1000 free blocks is too little, so the first tap only warns.
		space(1000);
		click(R.id.imgbtn_take_video);
		assertEquals("Not enough space on the phone", ShadowToast.getTextOfLatestToast());
		space(51200); // 200 MiB: room for 2 segments of 60 MiB
		// Waits past the 1 s tap guard before trying again.
		host.idle(1000);
		click(R.id.imgbtn_take_video);
		assertTrue(activity.findViewById(R.id.record_flag).isShown());
		// three minutes of frames at the stream's 20 fps, besides those the camera sends
		AVIStreamer recorder = field(fragment(), "mAVIStreamer");
		byte[] jpeg = smallJpeg();
		for (int i = 0; i < 3 * 1200; i++) {
			recorder.addData(2, jpeg, jpeg.length);
		}
		host.idle(1000);
		click(R.id.imgbtn_take_video);
		assertFalse(activity.findViewById(R.id.record_flag).isShown());
		File[] files = dcim.listFiles();
		// Only two files remain, matching the two segments the free space allows.
		assertEquals(2, files.length);
		// Names carry the date and time, so sorting puts the oldest segment first.
		Arrays.sort(files);
		for (File f : files) {
			assertTrue(f.getName(), f.getName().matches("REC\\d{5}_\\d{8}_\\d{6}\\.avi"));
			assertTrue(scanned(f));
		}
		try (RandomAccessFile avi = new RandomAccessFile(files[0], "r")) {
			// the AVI main header: 20 fps, one full minute of frames, video and sound, the stream's size
			int[] avih = new int[10];
			// A RIFF file starts with eight 4-byte words ("RIFF", size, "AVI ", "LIST", size,
			// "hdrl", "avih", size), so the avih fields begin at byte 32. readInt is big-endian
			// while RIFF is little-endian, hence reverseBytes.
			avi.seek(32);
			for (int i = 0; i < avih.length; i++) {
				avih[i] = Integer.reverseBytes(avi.readInt());
			}
			// avih[0] is microseconds per frame, 1,000,000 / 50,000 = 20 fps; avih[4] is total
			// frames, 60 s × 20 = 1200; avih[6] is the stream count; avih[8] and avih[9] are width
			// and height.
			assertEquals(50000, avih[0]);
			assertEquals(1200, avih[4]);
			assertEquals(2, avih[6]);
			assertEquals(640, avih[8]);
			assertEquals(480, avih[9]);
		}
	}

	@Test
	public void whiteBalanceMenuSetsTheCamera() {
		activity = host.launchConnected();
		until("1003", "0");
		click(R.id.ll_light_balance);
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.lv_popup_menu);
		// Five white-balance choices; position 1 is Daylight, sent as "1" under "1003".
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		until("1003", "1");
		assertEquals("1", camera.get("1003"));
		assertEquals("Daylight", text(R.id.btn_light_balance));
		ImageView icon = activity.findViewById(R.id.imgv_light_balance);
		assertEquals(R.mipmap.ic_balance_sunlight, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void flipTurnsThePictureAndMuteSilencesSoundAndShutter() {
		camera.set("0001", "1");
		activity = host.launchConnected();
		// Waits for the stream's sound to reach an AudioTrack before testing mute.
		assertTrue(host.idleUntil(3000, () -> sound.get() > 0));
		// Flip toggles "3102" on the camera, first to "1" and then back to "0".
		click(R.id.ib_video_overturn);
		assertTrue(host.idleUntil(2000, () -> "1".equals(camera.get("3102"))));
		click(R.id.ib_video_overturn);
		assertTrue(host.idleUntil(2000, () -> "0".equals(camera.get("3102"))));
		click(R.id.imgbtn_set_voice);
		// After muting, 500 ms pass with no new PCM data.
		int heard = sound.get();
		host.idle(500);
		assertEquals(heard, sound.get());
		click(R.id.imgbtn_screenshot);
		assertTrue(host.idleUntil(3000, () -> new File(media, "JPG00001.JPG").exists()));
		host.idle(300);
		// While muted, the photo is taken without a shutter sound.
		assertEquals(0, shutter.get());
	}

	@Test
	public void zoomTurnsToLandscapeAndBackTurnsBack() {
		activity = host.launchConnected();
		click(R.id.imgbtn_video_zoom_area);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The test delivers the landscape configuration itself; the landscape top bar then shows
		// and the portrait action bar hides.
		activity.onConfigurationChanged(config);
		assertTrue(activity.findViewById(R.id.rl_video_land_mode_top).isShown());
		assertFalse(activity.findViewById(R.id.action_bar_top).isShown());
		// The landscape back button requests portrait again.
		click(R.id.imgbtn_land_back);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void powerOffAsksThenTurnsTheCameraOff() {
		activity = host.launchConnected();
		click(R.id.imgBtn_shutdown_camera);
		// The confirmation dialog is the container fragment's first child fragment.
		DialogFragment dialog = (DialogFragment) fragment().getChildFragmentManager().getFragments().get(0);
		dialog.getDialog().findViewById(R.id.tv_btn_right).performClick();
		host.idle(300);
		// Confirming turns the camera off: a toast appears, the no-connection layout shows, the
		// channel closes and the stream stops.
		assertEquals("The camera has been turned off", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.rl_no_wifi_connect_tips).isShown());
		assertTrue(host.idleUntil(3000, () -> !CommandHub.getInstance().isActive()));
		assertFalse(camera.stream.isRunning());
	}

	private void click(int id) {
		// Clicks, then gives the app 300 ms before the next step.
		activity.findViewById(id).performClick();
		host.idle(300);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// waits for the camera's reply to reach the app
	private void until(String cmd, String value) {
		// The command code is the failure message, so a timeout shows which reply never came; the
		// extra 200 ms lets the app act on the reply.
		assertTrue(cmd, host.idleUntil(3000, () -> value.equals(CommandManager.getInstance().getDeviceStatus(cmd))));
		host.idle(200);
	}

	private Fragment fragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static void space(int blocks) {
		// Total blocks are set to twice the free count, with free and available both set to
		// blocks; the test's 51200-block comment of 200 MiB gives 4096 bytes per block.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	private static boolean scanned(File f) {
		// True when any broadcast asked the media scanner to scan exactly this file's path.
		return shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(i ->
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && f.getPath().equals(i.getData().getPath()));
	}

	private static byte[] smallJpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 64×48 RGB image, all black because it is new, encoded as JPEG to serve as a frame for
		// the recorder.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The share of the view's pixels in the camera picture's ground colour. */
	private static double groundShare(View view) {
		// Draws the view into a bitmap of its size, so the view must already be laid out; a zero
		// width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		int ground = 0, all = 0;
		// Samples every 8th pixel in both directions: a 720×480 view gives 90 × 60 = 5400 samples.
		for (int y = 0; y < b.getHeight(); y += 8) {
			for (int x = 0; x < b.getWidth(); x += 8, all++) {
				int p = b.getPixel(x, y), g = CameraStream.GROUND.getRGB();
				// A sample counts as ground when its summed channel differences from GROUND are
				// under 40, which tolerates JPEG noise.
				if (Math.abs(Color.red(p) - Color.red(g)) + Math.abs(Color.green(p) - Color.green(g))
						+ Math.abs(Color.blue(p) - Color.blue(g)) < 40) {
					ground++;
				}
			}
		}
		return (double) ground / all;
	}
}
