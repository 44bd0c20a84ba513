package com.renvebex.selfiedv;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.jieli.lib.stream.beans.StateInfo;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;

import standin.camera.CameraStream;

/** Live picture, photos and videos (issue 4), from MainFunctionActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveViewTest {
	private final AppHost host = new AppHost();
	private final CameraStream stream = new CameraStream();

	@After
	public void tearDown() {
		host.close();
		stream.stop();
	}

	@Test
	public void liveViewDrawsTheCameraFrames() throws Exception {
		MainFunctionActivity activity = host.launch();
		stream.start(InetAddress.getLoopbackAddress(), 2224, 9, 0);
		// the 0050 reply as the command service broadcasts it: open, HD, playing, 640x480, 20 fps
		AppHost.app().sendBroadcast(new Intent("com.jieli.stream.player_special_data").putExtra("special_state",
				new StateInfo("0050", new String[] { "0", "9", "1", "640", "480", "0", "50000" })));
		View view = activity.findViewById(R.id.surface_video);
		assertTrue(host.idleUntil(5000, () -> groundShare(view) > 0.6));
		AppHost.screenshot(activity.getWindow().getDecorView(), "live");
	}

	/** The share of the view's pixels in the camera picture's ground colour. */
	private static double groundShare(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		int ground = 0, all = 0;
		for (int y = 0; y < b.getHeight(); y += 8) {
			for (int x = 0; x < b.getWidth(); x += 8, all++) {
				int p = b.getPixel(x, y), g = CameraStream.GROUND.getRGB();
				if (Math.abs(Color.red(p) - Color.red(g)) + Math.abs(Color.green(p) - Color.green(g))
						+ Math.abs(Color.blue(p) - Color.blue(g)) < 40) {
					ground++;
				}
			}
		}
		return (double) ground / all;
	}
}
