// Stand-in for the camera maker's stream SDK: the receiver of the camera's live stream. It takes the
// camera stand-in's UDP packets on its port, puts each JPEG frame back together and hands frames and
// audio to the OnRTStreamListener on a thread of its own. The packet format is this stand-in's own:
// a 12-byte big-endian header, then the payload:
//   'S' 'D' | type (1 audio PCM, 2 video JPEG) | resolution (4 = 640x480, 5 = 1280x720)
//   | frame number (int) | packet index (short) | packet count (short)
// A frame is complete when all count packets of its number have arrived; a newer frame number drops
// an incomplete one.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AVPlayer {
	private static final int HEADER = 12, TYPE_AUDIO = 1, TYPE_VIDEO = 2;
	// a frame within this time counts as a playing stream
	private static final long PLAYING_NS = 1000000000L;

	private volatile OnRTStreamListener onRTStreamListener;
	private DatagramSocket socket;
	private Thread deliverer;
	private int videoMax = 30, audioMax = 256;
	private final AtomicInteger videoQueued = new AtomicInteger(), audioQueued = new AtomicInteger();
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
	private volatile long lastFrameNs;
	// the frame being put together
	private int frameNumber = -1, received;
	private byte[][] parts;

	/**
	 * Opens the receiving socket on port of any address, with no receive timeout: what the app
	 * asks for (2224, -1, "", 2); the other parameters are not read.
	 *
	 * @return whether the socket is open
	 */
	public boolean createSocket(int port, int timeout, String address, int channels) {
		try {
			// Reused, so that a new player takes the port over from one not destroyed yet.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setReceiveBufferSize(1 << 21);
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			if (socket != null) {
				socket.close();
			}
			socket = null;
			return false;
		}
	}

	/**
	 * Caps how many photos, video frames and audio blocks may wait to be delivered; past the cap
	 * new ones are dropped. The camera stand-in sends no photos.
	 */
	public void setQueueMax(int photoMax, int videoMax, int audioMax) {
		this.videoMax = videoMax;
		this.audioMax = audioMax;
	}

	/**
	 * Starts receiving on the socket made by createSocket.
	 */
	public void startListening() throws AVPlayerException {
		if (socket == null) {
			throw new AVPlayerException("No socket; createSocket did not succeed");
		}
		final DatagramSocket s = socket;
		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
				while (!s.isClosed()) {
					try {
						s.receive(packet);
						take(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
					} catch (IOException e) {
						// the socket closed by destroy
					}
				}
			}
		}, "AVPlayer-receive");
		deliverer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						deliver(queue.take());
					}
				} catch (InterruptedException e) {
					// destroyed
				}
			}
		}, "AVPlayer-deliver");
		receiver.setDaemon(true);
		deliverer.setDaemon(true);
		receiver.start();
		deliverer.start();
	}

	private void take(ByteBuffer b) {
		if (b.remaining() < HEADER || b.get() != 'S' || b.get() != 'D') {
			return;
		}
		int type = b.get(), resolution = b.get(), number = b.getInt(), index = b.getShort(), count = b.getShort();
		byte[] payload = new byte[b.remaining()];
		b.get(payload);
		if (type == TYPE_AUDIO) {
			offer(new Object[] { type, payload, 0 }, audioQueued, audioMax);
			return;
		}
		if (type != TYPE_VIDEO || count <= 0 || index >= count) {
			return;
		}
		if (number != frameNumber) {
			frameNumber = number;
			parts = new byte[count][];
			received = 0;
		}
		if (parts == null || parts.length != count || parts[index] != null) {
			return;
		}
		parts[index] = payload;
		if (++received == count) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			for (byte[] part : parts) {
				jpeg.write(part, 0, part.length);
			}
			parts = null;
			lastFrameNs = System.nanoTime();
			offer(new Object[] { type, jpeg.toByteArray(), resolution }, videoQueued, videoMax);
		}
	}

	private void offer(Object[] item, AtomicInteger queued, int max) {
		if (queued.get() >= max) {
			return;
		}
		queued.incrementAndGet();
		queue.offer(item);
	}

	private void deliver(Object[] item) {
		boolean video = (Integer) item[0] == TYPE_VIDEO;
		(video ? videoQueued : audioQueued).decrementAndGet();
		OnRTStreamListener listener = onRTStreamListener;
		if (listener == null) {
			return;
		}
		if (video) {
			listener.onVideo((byte[]) item[1], (Integer) item[2], 1);
		} else {
			listener.onAudio((byte[]) item[1]);
		}
	}

	/**
	 * Stops receiving and closes the socket.
	 */
	public void destroy() throws AVPlayerException {
		onRTStreamListener = null;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (deliverer != null) {
			deliverer.interrupt();
			deliverer = null;
		}
		lastFrameNs = 0;
	}

	/**
	 * @return whether the camera's stream is arriving: a whole frame came within the last second
	 */
	public boolean isFrontStreamPlaying() {
		return lastFrameNs != 0 && System.nanoTime() - lastFrameNs < PLAYING_NS;
	}

	/**
	 * @param listener receives the stream's data; null stops delivery
	 */
	public void setOnRTStreamListener(OnRTStreamListener listener) {
		this.onRTStreamListener = listener;
	}
}
