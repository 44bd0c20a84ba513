package com.renvebex.selfiedv;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher, MainFunctionActivity, with the stand-ins on this machine,
 * prints the visible texts and writes target/screenshots/main.png (and drawer.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		AppHost.joinWifi(null);
		MainFunctionActivity activity = host.launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("Main screen: " + AppHost.texts(activity.findViewById(R.id.container)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "main").getAbsolutePath());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		host.idle(200);
		System.out.println("Drawer: " + AppHost.texts(activity.findViewById(R.id.nv_menu)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "drawer").getAbsolutePath());
	}
}
