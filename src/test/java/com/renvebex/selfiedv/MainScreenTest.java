/*
 * Launches MainFunctionActivity with no Wi-Fi network joined and checks the main screen's labels,
 * that the setting and gallery buttons are visible, and the side drawer's rows.
 */
package com.renvebex.selfiedv;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void launcherShowsLiveViewAndDrawerRows() {
		// No network is joined, so no camera is connected and the drawer's version reads "V1.0.0".
		AppHost.joinWifi(null);
		AppHost host = new AppHost();
		MainFunctionActivity activity = host.launch();
		List<String> main = AppHost.texts(activity.findViewById(R.id.container));
		assertTrue(main.toString(), main.containsAll(List.of("Live view", "Photo", "Video", "Sound")));
		assertTrue(activity.findViewById(R.id.imgBtn_right_top_setting).isShown());
		assertTrue(activity.findViewById(R.id.img_btn_gallery).isShown());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		List<String> drawer = AppHost.texts(activity.findViewById(R.id.nv_menu));
		assertTrue(drawer.toString(), drawer.containsAll(List.of("My camera list", "App update", "V1.0.0",
				"Feedback", "Clean cache", "Firmware update")));
		host.close();
	}
}
