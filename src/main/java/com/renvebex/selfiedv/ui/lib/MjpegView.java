package com.renvebex.selfiedv.ui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.View;

import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.util.BufChangeHex;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Live view of the device stream: JPEG frames and PCM audio. A plain View, not a SurfaceView, so
 * that what it draws is part of the window's content.
 */
public class MjpegView extends View {

	private static final int SAMPLE_RATE = 8000;
	private int mJpegWidth;
	private int mJpegHeight;
	private int mScreenWidth;
	private volatile Bitmap mBitmap;
	private final Rect mDst = new Rect();
	private AudioTrack mAudioTrack;
	// the next frame is kept as the thumbnail of the device's photo or video
	private volatile boolean mScreenShot, mTakeVideoComplete;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayScreenSize(int width, int height) {
		mScreenWidth = width;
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

	/**
	 * The light level is not applied to the picture.
	 */
	public void updateLightLevel(int light) {
	}

	/**
	 * Called from the stream thread with one JPEG frame; frames much wider than the screen are
	 * decoded at a half or less.
	 */
	public void drawBitmap(byte[] jpeg, boolean isFront) {
		if (mScreenShot) {
			saveScreenShot(jpeg);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (mScreenWidth > 0 && mJpegWidth / (options.inSampleSize * 2) >= mScreenWidth) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (bitmap != null) {
			mBitmap = bitmap;
			postInvalidate();
		}
	}

	private void saveScreenShot(byte[] jpeg) {
		boolean video = mTakeVideoComplete;
		mScreenShot = false;
		mTakeVideoComplete = false;
		String dir = PtpConstant.IMAGE_LOADER_CACHE + File.separator + PtpConstant.CACHE_PHOTOCACHE_DIRECTORY;
		String name = "shot_" + System.currentTimeMillis() + ".jpg";
		if (BufChangeHex.byte2File(jpeg, dir, name)) {
			File file = new File(dir, name);
			EventBus.getDefault().post(video ? new Events.TakeVideoComplete(file) : new Events.ScreenShotFile(file));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = mBitmap;
		if (bitmap != null) {
			mDst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bitmap, null, mDst, null);
		}
	}

	/**
	 * Called from the stream thread with PCM audio: 8000 Hz, 16-bit, mono.
	 */
	public synchronized void writeAudioData(byte[] pcm) {
		if (mAudioTrack == null) {
			int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}
		mAudioTrack.write(pcm, 0, pcm.length);
	}

	/**
	 * With setScreenShot, the next frame becomes the thumbnail of a finished video
	 * (Events.TakeVideoComplete) and not of a photo (Events.ScreenShotFile).
	 */
	public void setTakeVideoComplete(boolean complete) {
		mTakeVideoComplete = complete;
	}

	public void setScreenShot(boolean screenShot) {
		mScreenShot = screenShot;
	}

	public synchronized void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mBitmap = null;
	}
}
