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

import java.io.File;
import java.nio.file.Files;

import standin.updateserver.UpdateServer;

/**
 * The start (README): runs the launcher, MainFunctionActivity, with the stand-ins on this machine,
 * prints the visible texts and writes target/screenshots/main.png (and drawer.png). The update
 * server's release folder offers the app's own version, so the check at start finds nothing newer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		File release = Files.createTempDirectory("release").toFile();
		Files.writeString(new File(release, "selfieDV.json").toPath(), "{\"appid\":\"selfieDV\",\"en\":\"\","
				+ "\"zh_CN\":\"\",\"versionname\":\"1.0.0\",\"versioncode\":1,\"versionpath\":\"SelfieDV.apk\",\"size\":\"1.8F\"}");
		UpdateServer updates = UpdateServer.start(release);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(updates.port()));
		System.out.println("Update server: 127.0.0.1:" + updates.port() + " serving " + release);
		AppHost.joinWifi(null);
		MainFunctionActivity activity = host.launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("Main screen: " + AppHost.texts(activity.findViewById(R.id.container)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "main").getAbsolutePath());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		host.idle(200);
		System.out.println("Drawer: " + AppHost.texts(activity.findViewById(R.id.nv_menu)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "drawer").getAbsolutePath());
		updates.stop();
	}
}
