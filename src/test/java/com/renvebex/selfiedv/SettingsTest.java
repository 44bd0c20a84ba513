/*
 * Robolectric tests open the settings dialogs of a MainFunctionActivity already connected to a
 * camera and check both the rows the dialogs draw and the values they send. setUp starts the
 * camera with "3008" set, launches connected, then grants location and storage permissions. open
 * clicks a button and finds the dialog by tag, rows renders each adapter row as text plus icon
 * name, and tap picks a row and waits 400 ms. Each test compares rows before and after a tap and
 * then reads the camera's values.
 */
package com.renvebex.selfiedv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.activity.PersonalSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.camera.Camera;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppHost host = new AppHost();
	private Camera camera;
	private MainFunctionActivity activity;

	@Before
	public void startCamera() throws Exception {
		camera = Camera.start(tmp.newFolder("media"));
		camera.set("3008", "1"); // 60Hz before any phone asks
		activity = host.launchConnected();
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void stopCamera() {
		host.close();
		camera.stop();
	}

	private DialogFragment open(int button, String tag) {
		activity.findViewById(button).performClick();
		host.idle(500);
		// Looks in the framework fragment manager; a wrong tag returns null.
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static ListView list(DialogFragment dialog) {
		// The list uses the platform id android.R.id.list inside the dialog's window.
		return dialog.getDialog().findViewById(android.R.id.list);
	}

	// each row's text and the mipmap it shows (0: none), as the list draws them
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh with a null convertView, so rows off screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			ImageView image = row.findViewById(R.id.image);
			int res = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
			// Turns a row into e.g. "White balance ic_auto", or just its text when the image has
			// no drawable.
			out.add(((TextView) row.findViewById(R.id.text)).getText() + (res == 0 ? "" : " " + AppHost.app().getResources().getResourceEntryName(res)));
		}
		return out;
	}

	private void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
		host.idle(400);
	}

	@Test
	public void aSettingIsChangedOnTheCameraAndShownWithItsNewValue() {
		DialogFragment dialog = open(R.id.imgBtn_right_top_setting, "SettingsDialog");
		ListView list = list(dialog);
		assertEquals(Arrays.asList("General settings ic_arrow_right", "White balance ic_auto", "Exposure ic_ev_0",
				"Light frequency ic_freq_60", "Night vision ic_switch_off", "Flip image ic_switch_off"), rows(list));
		// Row 1 replaces the list's contents with the white-balance choices inside the same
		// dialog.
		tap(list, 1);
		assertEquals(Arrays.asList("Auto ic_auto", "Daylight ic_balance_sunlight", "Cloudy ic_balance_cloudy",
				"Tungsten ic_balance_tungsten", "Fluorescent ic_balance_fluorescent"), rows(list));
		// Cloudy, at position 2, is sent as "2" under "1003".
		tap(list, 2);
		assertEquals("2", camera.get("1003"));
		// The first cancel returns to the main list, now showing the cloudy icon; the second
		// closes the dialog.
		dialog.getDialog().findViewById(R.id.cancel_action).performClick();
		host.idle(100);
		assertEquals("White balance ic_balance_cloudy", rows(list).get(1));
		dialog.getDialog().findViewById(R.id.cancel_action).performClick();
		host.idle(100);
		assertFalse(dialog.isAdded());
	}

	@Test
	public void moreShowsTheVideoAndThePhotoSettingsOnTabs() {
		// Set after connecting; the photo tab's self-timer row then shows ic_timer_10.
		camera.set("1005", "2");
		DialogFragment dialog = open(R.id.imgbtn_setting_more, "VideoSettingsDialog");
		assertEquals(Arrays.asList("Resolution ic_size_720p", "Loop recording ic_switch_off", "Date stamp ic_switch_off",
				"Sound recording ic_switch_off", "Motion detection ic_switch_off"), rows(list(dialog)));
		// The photo tab swaps the list's contents inside the same dialog.
		dialog.getDialog().findViewById(R.id.tv_photo_setting).performClick();
		host.idle(400);
		assertEquals(Arrays.asList("Resolution ic_photo_1m", "Burst shooting ic_switch_off", "Self-timer ic_timer_10",
				"Date stamp ic_switch_off"), rows(list(dialog)));
	}

	@Test
	public void generalSettingsSetTheCameraLanguageAndTheLiveViewIsRelabelled() {
		DialogFragment dialog = open(R.id.imgBtn_right_top_setting, "SettingsDialog");
		// Row 0 closes the dialog and starts PersonalSettingActivity.
		tap(list(dialog), 0);
		assertFalse(dialog.isAdded());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonalSettingActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the test builds the activity from it.
		PersonalSettingActivity personal = Robolectric.buildActivity(PersonalSettingActivity.class, started).setup().get();
		ListView languages = personal.findViewById(R.id.lv_personal_setting);
		assertEquals(Arrays.asList("English", "Chinese"), AppHost.texts(languages));
		assertEquals(0, languages.getCheckedItemPosition());
		TextView title = activity.findViewById(R.id.tv_base_title);
		// Clears the title so that a non-empty title later proves the live view was relabelled.
		title.setText("");
		languages.performItemClick(null, 1, 1);
		// Picking Chinese sets both "3006" and "0037" on the camera to "1".
		host.idleUntil(3000, () -> title.length() > 0);
		assertEquals("1", camera.get("3006"));
		assertEquals("1", camera.get("0037"));
		assertEquals(activity.getString(R.string.title_top_video_play), title.getText().toString());
	}
}
