package com.renvebex.selfiedv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvebex.selfiedv.beans.FileInfo;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.ui.activity.BrowseFileActivity;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.activity.PhotoViewActivity;
import com.renvebex.selfiedv.ui.dialog.DeleteFileDialog;
import com.renvebex.selfiedv.ui.dialog.ShareDialog;
import com.renvebex.selfiedv.ui.fragment.BrowseListFragment;
import com.renvebex.selfiedv.ui.fragment.DeviceBrowsePhotoFragment;
import com.renvebex.selfiedv.ui.fragment.DeviceBrowseVideoFragment;
import com.renvebex.selfiedv.ui.fragment.LocalBrowsePhotoFragment;
import com.renvebex.selfiedv.ui.fragment.LocalBrowseVideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.camera.Camera;

/**
 * The gallery: the phone's files offline, the camera's files over FTP, and the photo viewer's
 * share, edit, download and delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the graphics the start runs with
public class BrowseTest {
	/**
	 * Gives each test a fresh folder that is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppHost host = new AppHost();
	/**
	 * Every activity opened through start(), kept so that tearDown can destroy them.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private Camera camera;
	/**
	 * The phone-side folder the gallery lists, at PtpConstant.SELFIE_DV_DCIM_PATH.
	 */
	private File dcim;
	private MainFunctionActivity main;
	/**
	 * Set only by an online openGallery; its intent carries result 2000 back to the main activity.
	 */
	private ShadowActivity.IntentForResult browseRequest;
	// the newest phone photo, shown first
	private static final String PHOTO = "JPG00009_20240101120500.JPG", VIDEO = "REC12347_20240101_121000.avi";

	@Before
	public void setUp() throws Exception {
		File media = tmp.newFolder("media");
		for (String name : new String[] { "JPG00001.JPG", "JPG00002.JPG", "JPG00003.JPG" }) {
			jpeg(new File(media, name));
		}
		Files.write(new File(media, "REC00001.AVI").toPath(), new byte[2048]);
		Files.write(new File(media, "REC00002.AVI").toPath(), new byte[2048]);
		camera = Camera.start(media);
		dcim = new File(PtpConstant.SELFIE_DV_DCIM_PATH);
		dcim.mkdirs();
		// The folder is a fixed path, so files left by an earlier test, such as an edited copy,
		// are removed first.
		for (File f : dcim.listFiles()) {
			f.delete();
		}
		jpeg(new File(dcim, "JPG12345_20240101120000_1.jpg"));
		jpeg(new File(dcim, PHOTO));
		// A minute in the future keeps PHOTO ahead of the other photo, whatever order the files
		// were written in.
		new File(dcim, PHOTO).setLastModified(System.currentTimeMillis() + 60000);
		// The only video, so the phone's video list counts 1.
		Files.write(new File(dcim, VIDEO).toPath(), new byte[512]);
	}

	@After
	public void tearDown() {
		// Newest first, so for example the viewer goes before the gallery it was opened from; the
		// camera stops last, after the app's channel is closed.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			controllers.get(i).pause().stop().destroy();
		}
		host.close();
		camera.stop();
	}

	@Test
	public void offlineGalleryListsThePhonesPhotosAndVideos() {
		BrowseFileActivity browse = openGallery(false);
		assertEquals(Arrays.asList("Photo", "Video"), AppHost.texts(browse.findViewById(R.id.tabs)));
		// The two JPEGs written in setUp; the video file counts only on the video tab.
		assertEquals(2, grid(LocalBrowsePhotoFragment.getInstance()).getCount());
		assertEquals(1, grid(LocalBrowseVideoFragment.getInstance()).getCount());
	}

	@Test
	public void tappedPhonePhotoOpensTheViewerOnItsPages() {
		PhotoViewActivity view = openLocalPhoto();
		ViewPager pager = view.findViewById(R.id.vp_photo_view);
		assertEquals(2, pager.getAdapter().getCount());
		// The date matches the stamp in PHOTO's name, not the modified time set in setUp, which is
		// a minute after now.
		assertEquals(Arrays.asList("1/2", "2024-01-01 12:05:00"), AppHost.texts(view.findViewById(R.id.rl_photoview_title_bar)));
		// Pages are tagged with their file name, and a drawable shows that the JPEG was decoded.
		assertNotNull(((ImageView) pager.findViewWithTag(PHOTO)).getDrawable());
	}

	@Test
	public void shareSendsTheFileToTheChosenApp() {
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		// An installed package under this name is what puts a Twitter target into the share grid.
		shadowOf(AppHost.app().getPackageManager()).installPackage(twitter);
		PhotoViewActivity view = openLocalPhoto();
		view.findViewById(R.id.rl_share_photoview).performClick();
		host.idle(100);
		GridView targets = dialog(view.getSupportFragmentManager(), ShareDialog.class).getDialog()
				.findViewById(R.id.gridview_share_social_dialog);
		assertTrue(AppHost.texts(targets).containsAll(Arrays.asList("Twitter", "Email", "SMS", "More")));
		// The package assertion below relies on the first target being the Twitter one.
		targets.performItemClick(targets.getChildAt(0), 0, 0);
		Intent send = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.twitter.android", send.getPackage());
		assertEquals(Uri.fromFile(new File(dcim, PHOTO)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void editedPhotoIsRenamedOfferedForSharingAndListed() {
		PhotoViewActivity view = openLocalPhoto();
		view.findViewById(R.id.rl_edit_photoview).performClick();
		host.idle(100);
		// the share dialog follows 500 ms later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Exactly one new name with the stem JPG00009_ and fourteen digits, other than PHOTO
		// itself.
		assertEquals(1, dcim.list((d, n) -> n.matches("JPG00009_\\d{14}\\.JPG") && !n.equals(PHOTO)).length);
		assertEquals(0, dcim.list((d, n) -> n.startsWith("IMG_")).length);
		assertNotNull(dialog(view.getSupportFragmentManager(), ShareDialog.class));
		// Two originals plus the edited copy.
		assertEquals(3, grid(LocalBrowsePhotoFragment.getInstance()).getCount());
	}

	@Test
	public void deletedPhotoLeavesDiskPagerAndList() {
		PhotoViewActivity view = openLocalPhoto();
		view.findViewById(R.id.rl_delete_photoview).performClick();
		confirmDelete(view.getSupportFragmentManager());
		assertFalse(new File(dcim, PHOTO).exists());
		// The pager drops from two pages to one.
		assertEquals(1, ((ViewPager) view.findViewById(R.id.vp_photo_view)).getAdapter().getCount());
		assertEquals(1, grid(LocalBrowsePhotoFragment.getInstance()).getCount());
	}

	@Test
	public void longPressedPhoneVideoIsDeleted() {
		openGallery(false);
		GridView videos = grid(LocalBrowseVideoFragment.getInstance());
		// Calls the listener directly because the grid has no long-press helper; child 0 is the
		// only video.
		videos.getOnItemLongClickListener().onItemLongClick(videos, videos.getChildAt(0), 0, 0);
		// The delete dialog is shown in the fragment's child manager, not the activity's.
		confirmDelete(LocalBrowseVideoFragment.getInstance().getChildFragmentManager());
		assertFalse(new File(dcim, VIDEO).exists());
		assertEquals(0, videos.getCount());
	}

	@Test
	public void tappedPhoneVideoGoesToThePlayer() {
		BrowseFileActivity browse = openGallery(false);
		tap(grid(LocalBrowseVideoFragment.getInstance()), 0);
		Intent play = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(dcim, VIDEO)), play.getData());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void cameraFilesAreListedViewedDownloadedAndBrowseModeEnds() {
		BrowseFileActivity browse = openGallery(true);
		GridView photos = grid(DeviceBrowsePhotoFragment.getInstance());
		GridView videos = grid(DeviceBrowseVideoFragment.getInstance());
		assertTrue(host.idleUntil(5000, () -> photos.getCount() == 3 && videos.getCount() == 2));
		assertTrue(AppHost.texts(photos).containsAll(Arrays.asList("JPG00001.JPG", "JPG00002.JPG", "JPG00003.JPG")));

		// a camera video (on the video tab) is downloaded, then played
		((ViewGroup) browse.findViewById(R.id.tabs)).getChildAt(1).performClick();
		tap(videos, 0);
		assertTrue(host.idleUntil(5000, () -> shadowOf(browse).peekNextStartedActivity() != null));
		Intent play = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(2048, new File(play.getData().getPath()).length());

		// the viewer fetches the photo's thumbnail and shows it
		((ViewGroup) browse.findViewById(R.id.tabs)).getChildAt(0).performClick();
		tap(photos, 0);
		PhotoViewActivity view = start(PhotoViewActivity.class, shadowOf(browse).getNextStartedActivity());
		FileInfo photo = (FileInfo) photos.getItemAtPosition(0);
		String title = photo.getTitle();
		assertEquals(photo.getCreateDate(), ((TextView) view.findViewById(R.id.tv_mid_photoview_title)).getText().toString());
		ViewPager pager = view.findViewById(R.id.vp_photo_view);
		File thumb = new File(Environment.getExternalStorageDirectory(), "SelfieDV/" + camera.get(Camera.UUID_CMD) + "/thumb/" + title);
		assertTrue(host.idleUntil(5000, () -> ((ImageView) pager.findViewWithTag(title)).getDrawable() != null));
		Bitmap shown = ((BitmapDrawable) ((ImageView) pager.findViewWithTag(title)).getDrawable()).getBitmap();
		// sameAs compares pixels, so the page shows exactly the cached thumbnail.
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(thumb.getPath())));
		assertTrue(thumb.exists());

		// download copies it to DCIM/SelfieDV once
		view.findViewById(R.id.rl_upload_photoview).performClick();
		// For example "JPG00001.JPG" becomes the prefix "JPG00001_", which a downloaded copy named
		// with a date stamp starts with.
		assertTrue(host.idleUntil(5000, () -> dcim.list((d, n) -> n.startsWith(title.replace(".JPG", "_"))).length == 1));
		view.findViewById(R.id.rl_upload_photoview).performClick();
		assertEquals("This file is already on the phone", ShadowToast.getTextOfLatestToast());

		// leaving returns 2000 and the live view ends the camera's browse mode
		browse.findViewById(R.id.imgbtn_browse_back).performClick();
		assertEquals(2000, shadowOf(browse).getResultCode());
		// Browse mode still runs here; only the main activity's handling of the result ends it.
		assertTrue(camera.isBrowsing());
		// Robolectric does not deliver the result by itself, so it is handed to the main activity
		// with the recorded request.
		shadowOf(main).receiveResult(browseRequest.intent, 2000, null);
		assertTrue(host.idleUntil(2000, () -> !camera.isBrowsing()));
	}

	// the offline visit puts the app in offline mode; connecting ends it
	@Test
	public void galleryOpensTheCamerasFilesOnceConnectedAfterAnOfflineVisit() {
		openGallery(false);
		AppHost.joinWifi("wifi_camera_test");
		AppHost.scan("wifi_camera_test", "[WPA2-PSK-CCMP][ESS]");
		main.findViewById(R.id.rl_my_camera_list).performClick();
		// Runs the delayed messages that pick the single scanned camera.
		host.later(1600);
		// The UUID is set only once the camera has answered, which shows that the app left offline
		// mode.
		assertTrue(host.idleUntil(5000, () -> MainApplication.getApplication().getDeviceUUID() != null));
		main.findViewById(R.id.img_btn_gallery).performClick();
		host.idle(100);
		// The gallery now starts in device mode.
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("browse_device", false));
	}

	/**
	 * Launches the app, taps the gallery button and runs the activity it starts. Online: connected
	 * to the camera.
	 */
	private BrowseFileActivity openGallery(boolean online) {
		if (online) {
			main = host.launchConnected();
		} else {
			AppHost.joinWifi(null);
			main = host.launchHinted();
		}
		main.findViewById(R.id.img_btn_gallery).performClick();
		host.idle(100);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (online) {
			// The same start is read again from Robolectric's for-result record to get its request
			// code.
			browseRequest = shadowOf(main).getNextStartedActivityForResult();
			// The mask keeps the low 16 bits, where the support library keeps the request code
			// when the start comes through a fragment.
			assertEquals(0x0401, browseRequest.requestCode & 0xffff);
		}
		return start(BrowseFileActivity.class, intent);
	}

	private PhotoViewActivity openLocalPhoto() {
		BrowseFileActivity browse = openGallery(false);
		tap(grid(LocalBrowsePhotoFragment.getInstance()), 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		// The extra tells the viewer which list it was opened from.
		assertEquals("LocalBrowsePhotoFragment", intent.getStringExtra("type_photoview"));
		return start(PhotoViewActivity.class, intent);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start and resume, and idle then lets its
		// first posts run.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		host.idle(200);
		return controller.get();
	}

	private static GridView grid(BrowseListFragment fragment) {
		return fragment.getView().findViewById(R.id.gv_browse_file);
	}

	private void tap(GridView grid, int position) {
		// Passes the position as the id as well; the idle lets the resulting start be recorded.
		grid.performItemClick(grid.getChildAt(position), position, position);
		host.idle(100);
	}

	/**
	 * Returns the first attached fragment of that class, or null when none is attached.
	 */
	private static DialogFragment dialog(FragmentManager fm, Class<?> cls) {
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f)) {
				return (DialogFragment) f;
			}
		}
		return null;
	}

	private void confirmDelete(FragmentManager fm) {
		// Lets the dialog's fragment transaction run before it is looked up; the idle afterwards
		// lets the deletion finish.
		host.idle(100);
		dialog(fm, DeleteFileDialog.class).getDialog().findViewById(R.id.tv_btn_right).performClick();
		host.idle(100);
	}

	private static void jpeg(File file) throws Exception {
		// A 64x48 all-black RGB image written as a real JPEG, so the app can decode it and make
		// thumbnails from it.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}
}
