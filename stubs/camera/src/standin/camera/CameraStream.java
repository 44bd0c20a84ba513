// Stand-in for the camera's live stream (part of the camera stand-in, a device). While the stream
// is open it draws a JPEG frame every frameTime() µs (a ball moving over a blue ground and the
// time) and a block of PCM tone (8000 Hz, 16-bit, mono) and sends both to the client's UDP port in
// the packet format that the SDK stand-in's AVPlayer reads: a 12-byte big-endian header
//   'S' 'D' | type (1 audio, 2 video) | resolution (4 = 640x480, 5 = 1280x720)
//   | frame number (int) | packet index (short) | packet count (short)
// then up to PAYLOAD bytes of the frame. While the camera records, the same frames go into an AVI
// in its media folder.
package standin.camera;

import com.jieli.lib.stream.tools.AVIStreamer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class CameraStream {
	public static final Color GROUND = new Color(20, 40, 160);
	private static final int PAYLOAD = 1400, FRAME_TIME = 50000, SAMPLE_RATE = 8000;

	private InetSocketAddress target;
	private AVIStreamer recorder;
	private Thread thread;
	private volatile int level = 9, sizeIndex;
	private volatile boolean flip;
	private volatile byte[] latest;
	private int frameNumber;
	private double phase;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Opens the stream to client:port at level 1, 5 or 9 (JPEG quality 0.1, 0.5, 0.9) and size 0
	 * (640x480) or 1 (1280x720); an open stream changes to these.
	 */
	public synchronized void start(InetAddress client, int port, int level, int sizeIndex) {
		this.level = level;
		this.sizeIndex = sizeIndex;
		target = new InetSocketAddress(client, port);
		run();
	}

	public synchronized void stop() {
		target = null;
	}

	public synchronized boolean isRunning() {
		return target != null;
	}

	public int level() {
		return level;
	}

	public int width() {
		return sizeIndex == 1 ? 1280 : 640;
	}

	public int height() {
		return sizeIndex == 1 ? 720 : 480;
	}

	/**
	 * µs per frame
	 */
	public int frameTime() {
		return FRAME_TIME;
	}

	/**
	 * Turns the picture upside down (the camera's flip setting, 3102).
	 */
	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	/**
	 * The last frame drawn, or a new one when none is: the camera's photo.
	 */
	public byte[] latestJpeg() {
		byte[] jpeg = latest;
		return jpeg != null ? jpeg : draw();
	}

	/**
	 * Records the frames and tone into a new AVI in dir until stopRecording.
	 */
	public synchronized void startRecording(File dir) {
		recorder = new AVIStreamer();
		recorder.configureAudio(SAMPLE_RATE, 16, 1);
		recorder.configureVideo(1000000 / FRAME_TIME, width(), height());
		recorder.setFilePath(dir.getPath());
		recorder.startRecording();
		run();
	}

	public synchronized void stopRecording() {
		if (recorder != null) {
			recorder.stopRecording();
			recorder = null;
		}
	}

	private void run() {
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					long next = System.nanoTime();
					while (frame(socket)) {
						next += FRAME_TIME * 1000L;
						long wait = (next - System.nanoTime()) / 1000000;
						if (wait > 0) {
							Thread.sleep(wait);
						} else {
							next = System.nanoTime();
						}
					}
				} catch (IOException | InterruptedException e) {
					synchronized (CameraStream.this) {
						thread = null;
					}
				}
			}
		}, "CameraStream");
		thread.setDaemon(true);
		thread.start();
	}

	// one frame and its audio; false ends the thread when there is nothing left to do
	private boolean frame(DatagramSocket socket) throws IOException {
		InetSocketAddress to;
		AVIStreamer rec;
		synchronized (this) {
			if (target == null && recorder == null) {
				thread = null;
				return false;
			}
			to = target;
			rec = recorder;
		}
		byte[] jpeg = draw();
		latest = jpeg;
		byte[] pcm = tone();
		if (to != null) {
			send(socket, to, 2, jpeg);
			send(socket, to, 1, pcm);
		}
		if (rec != null) {
			rec.addData(2, jpeg, jpeg.length);
			rec.addData(1, pcm, pcm.length);
		}
		frameNumber++;
		return true;
	}

	private void send(DatagramSocket socket, InetSocketAddress to, int type, byte[] data) throws IOException {
		int count = (data.length + PAYLOAD - 1) / PAYLOAD;
		for (int i = 0; i < count; i++) {
			int len = Math.min(PAYLOAD, data.length - i * PAYLOAD);
			ByteBuffer b = ByteBuffer.allocate(12 + len);
			b.put((byte) 'S').put((byte) 'D').put((byte) type).put((byte) (type == 2 ? (sizeIndex == 1 ? 5 : 4) : 0));
			b.putInt(frameNumber).putShort((short) i).putShort((short) count).put(data, i * PAYLOAD, len);
			socket.send(new DatagramPacket(b.array(), b.capacity(), to));
		}
	}

	private byte[] draw() {
		int w = width(), h = height();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if (flip) {
			g.rotate(Math.PI, w / 2.0, h / 2.0);
		}
		g.setColor(GROUND);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.ORANGE);
		int r = h / 8, x = (frameNumber * 8) % (w + 2 * r) - r;
		g.fillOval(x, h / 2 - r, 2 * r, 2 * r);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 12));
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), h / 24, h / 8);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(level / 10f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	// a 440 Hz tone lasting one frame
	private byte[] tone() {
		int samples = SAMPLE_RATE * FRAME_TIME / 1000000;
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (3000 * Math.sin(phase)));
			phase += 2 * Math.PI * 440 / SAMPLE_RATE;
		}
		return b.array();
	}
}
