package com.renvebex.selfiedv.ui.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live view of the device stream: JPEG frames and PCM audio. A plain View, not a SurfaceView, so
 * that what it draws is part of the window's content.
 */
public class MjpegView extends View {

	private int mJpegWidth;
	private int mJpegHeight;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayScreenSize(int width, int height) {
	}

	/**
	 * Frame size and light level of the stream; must be called on the main thread.
	 */
	public void setJpegWidthAndHeightAndLevel(int width, int height, int light) {
		mJpegWidth = width;
		mJpegHeight = height;
	}

	public int getContrastCompressWidth() {
		return mJpegWidth;
	}

	public int getContrastCompressHeight() {
		return mJpegHeight;
	}

	public void updateLightLevel(int light) {
	}

	/**
	 * Called from the stream thread with one JPEG frame.
	 */
	public void drawBitmap(byte[] jpeg, boolean isFront) {
	}

	/**
	 * Called from the stream thread with PCM audio.
	 */
	public void writeAudioData(byte[] pcm) {
	}

	public void setTakeVideoComplete(boolean complete) {
	}

	public void setScreenShot(boolean screenShot) {
	}

	public void release() {
	}
}
