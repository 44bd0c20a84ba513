package com.renvebex.selfiedv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The AVI files that the phone-side recording writes (J8). */
public class AVIStreamerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<String> events = new ArrayList<>();

	private AVIStreamer streamer(File dir, int fps, int seconds) {
		AVIStreamer s = new AVIStreamer();
		s.setOnRecordListener(new OnRecordListener() {
			public void onStart(String path) {
				events.add("start " + new File(path).getName());
			}

			public void onCompletion(String path, boolean ok, boolean isContinue) {
				events.add("done " + new File(path).getName() + " " + ok + " " + isContinue);
			}

			public void onError(int state, String message) {
				events.add("error " + state);
			}
		});
		s.configureAudio(8000, 16, 1);
		s.configureVideo(fps, 64, 48);
		s.setFilePath(dir.getPath());
		s.setDuration(seconds);
		return s;
	}

	@Test
	public void filesReadBackWithCountSizeRateAndRollOverEachDuration() throws Exception {
		File dir = tmp.newFolder("DCIM");
		AVIStreamer s = streamer(dir, 10, 1);
		byte[] jpeg = jpeg();
		assertTrue(s.startRecording());
		for (int i = 0; i < 25; i++) {
			s.addData(2, jpeg, jpeg.length);
			s.addData(1, new byte[1600], 1600);
		}
		s.stopRecording();
		assertFalse(s.isRecording());
		// 1 s at 10 fps: files of 10, 10 and 5 frames; the first two go on in a new file
		assertEquals(Arrays.asList(true, true, false), events.stream().filter(e -> e.startsWith("done"))
				.map(e -> e.endsWith("true true")).toList());
		File[] files = dir.listFiles();
		Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
		assertEquals(3, files.length);
		int[] frames = { 10, 10, 5 };
		for (int f = 0; f < 3; f++) {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(files[f].toPath())).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", id(b, 0));
			assertEquals(b.capacity() - 8, b.getInt(4));
			assertEquals("AVI ", id(b, 8));
			List<int[]> chunks = new ArrayList<>();
			walk(b, 12, b.capacity(), chunks);
			int avih = find(b, chunks, "avih", null), vids = find(b, chunks, "strh", "vids"), auds = find(b, chunks, "strh", "auds");
			assertEquals(100000, b.getInt(avih));
			assertEquals(frames[f], b.getInt(avih + 16));
			assertEquals(2, b.getInt(avih + 24));
			assertEquals(64, b.getInt(avih + 32));
			assertEquals(48, b.getInt(avih + 36));
			assertEquals("MJPG", id(b, vids + 4));
			assertEquals(10, b.getInt(vids + 24) / b.getInt(vids + 20));
			assertEquals(frames[f], b.getInt(vids + 32));
			assertEquals(frames[f] * 800, b.getInt(auds + 32));
			assertEquals(frames[f], chunks.stream().filter(c -> id(b, c[0] - 8).equals("00dc")).count());
			int movi = find(b, chunks, "LIST", "movi"), idx = find(b, chunks, "idx1", null);
			assertEquals(frames[f] * 2 * 16, b.getInt(idx - 4));
			// the index points at the chunks; the first is a frame a decoder reads
			int first = movi + b.getInt(idx + 8);
			assertEquals("00dc", id(b, first));
			assertEquals(64, ImageIO.read(new ByteArrayInputStream(b.array(), first + 8, b.getInt(first + 4))).getWidth());
		}
	}

	@Test
	public void aFrameThatIsNotJpegReportsAnErrorAndStopStillClosesTheFile() throws Exception {
		File dir = tmp.newFolder("DCIM");
		AVIStreamer s = streamer(dir, 20, 60);
		assertFalse(new AVIStreamer().startRecording());
		assertTrue(s.startRecording());
		s.addData(2, new byte[100], 100);
		assertTrue(s.isRecording());
		s.stopRecording();
		assertEquals("error -3", events.get(1));
		assertTrue(events.get(2), events.get(2).endsWith("true false"));
		assertEquals(1, dir.listFiles().length);
	}

	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static String id(ByteBuffer b, int at) {
		return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
	}

	/** Collects {data offset} of every chunk; LIST bodies are entered after their type. */
	private static void walk(ByteBuffer b, int from, int to, List<int[]> out) {
		for (int p = from; p + 8 <= to; p += 8 + b.getInt(p + 4) + (b.getInt(p + 4) & 1)) {
			out.add(new int[] { p + 8 });
			if (id(b, p).equals("LIST")) {
				walk(b, p + 12, p + 8 + b.getInt(p + 4), out);
			}
		}
	}

	/** Data offset of the first chunk with that id (and that first four bytes of data). */
	private static int find(ByteBuffer b, List<int[]> chunks, String id, String type) {
		for (int[] c : chunks) {
			if (id(b, c[0] - 8).equals(id) && (type == null || id(b, c[0]).equals(type))) {
				return c[0];
			}
		}
		throw new AssertionError("no " + id + " " + type);
	}
}
