package com.renvebex.selfiedv;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.jieli.lib.stream.tools.CommandHub;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.camera.Camera;
import standin.updateserver.UpdateServer;

/**
 * The start (README): runs the camera and update server stand-ins on 127.0.0.1 and the launcher,
 * MainFunctionActivity, with the phone on the camera's Wi-Fi; the app finds and connects to the
 * camera and shows its live picture. It prints the visible texts and writes
 * target/screenshots/main.png (and drawer.png). The update server's release folder offers the app's
 * own version, so a check finds nothing newer.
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
		Camera camera = Camera.start(new File("target/camera-media"));
		MainFunctionActivity activity = host.launchConnected();
		host.idleUntil(5000, camera.stream::isRunning);
		host.idle(1000); // the live picture's first frames
		View root = activity.getWindow().getDecorView();
		CommandManager status = CommandManager.getInstance();
		System.out.println("Camera: connected " + CommandHub.getInstance().isActive() + ", mode "
				+ status.getDeviceStatus("0001") + " (0 video, 1 photo), battery " + status.getDeviceStatus("0012") + " of 4");
		System.out.println("Live picture: " + camera.stream.width() + "x" + camera.stream.height() + ", level "
				+ camera.stream.level() + " (1 smooth, 5 SD, 9 HD)");
		System.out.println("Main screen: " + AppHost.texts(activity.findViewById(R.id.container)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "main").getAbsolutePath());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		host.idle(200);
		System.out.println("Drawer: " + AppHost.texts(activity.findViewById(R.id.nv_menu)));
		System.out.println("Screenshot: " + AppHost.screenshot(root, "drawer").getAbsolutePath());
		host.close();
		camera.stop();
		updates.stop();
	}
}
