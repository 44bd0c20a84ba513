// Stand-in for the camera maker's stream SDK: the receiver of the camera's live stream. At this
// stage it opens no socket and receives nothing.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;

public class AVPlayer {
	private OnRTStreamListener onRTStreamListener;
	private boolean socketCreated = false;

	public AVPlayer() {

	}

	/**
	 * Opens the receiving socket on port (the app passes 2224, -1, "", 2).
	 *
	 * @param timeout  receive timeout in ms, or -1 for none
	 * @param address  the address to bind to, or "" for any
	 * @param channels how many kinds of data to receive
	 * @return whether the socket is open
	 */
	public boolean createSocket(int port, int timeout, String address, int channels) {
		socketCreated = false;
		return socketCreated;
	}

	/**
	 * Caps how many photos, video frames and audio blocks may wait to be delivered.
	 */
	public void setQueueMax(int photoMax, int videoMax, int audioMax) {

	}

	/**
	 * Starts receiving on the socket made by createSocket.
	 */
	public void startListening() throws AVPlayerException {
		if (!socketCreated) {
			throw new AVPlayerException("No socket; createSocket did not succeed");
		}
	}

	/**
	 * Stops receiving and closes the socket.
	 */
	public void destroy() throws AVPlayerException {
		socketCreated = false;
		onRTStreamListener = null;
	}

	/**
	 * @return whether the camera's stream is arriving
	 */
	public boolean isFrontStreamPlaying() {
		return false;
	}

	/**
	 * @param listener receives the stream's data; null stops delivery
	 */
	public void setOnRTStreamListener(OnRTStreamListener listener) {
		this.onRTStreamListener = listener;
	}
}
