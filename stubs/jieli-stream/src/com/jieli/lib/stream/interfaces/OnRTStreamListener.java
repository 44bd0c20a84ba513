// Stand-in for the camera maker's stream SDK: the live stream's data as AVPlayer receives it.
// Called on the player's receiving thread.
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {

	/**
	 * One JPEG frame.
	 *
	 * @param resolution the stream's size code (the app draws 2, 4 = 640x480 and 5 = 1280x720)
	 * @param channel    the stream channel (the app draws channel 1)
	 */
	void onVideo(byte[] b, int resolution, int channel);

	/**
	 * A block of PCM audio.
	 */
	void onAudio(byte[] b);

	/**
	 * A still photo taken by the camera.
	 */
	void onPhoto(byte[] b);
}
