// Stand-in for the camera maker's stream SDK: records the JPEG frames and PCM audio it is given into
// AVI files (RIFF AVI: an MJPG video stream in 00dc chunks, a PCM audio stream in 01wb chunks and an
// idx1 index; the counts are filled in when a file is closed). After setDuration seconds of video
// it closes the file and goes on in a new one.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AVIStreamer {
	// where the movi list starts and where its first chunk starts
	private static final int MOVI_LIST = 314, MOVI_START = 326;
	private static final int ERROR_UNKNOWN = -1, ERROR_NO_JPEG = -3, ERROR_NO_SPACE = -4;

	private OnRecordListener onRecordListener;
	private int sampleRate = 8000;
	private int bitsPerSample = 16;
	private int audioChannels = 1;
	private int frameRate;
	private int width;
	private int height;
	private String filePath;
	// seconds per file
	private int duration;
	private RandomAccessFile file;
	private String currentPath;
	private ByteArrayOutputStream index;
	private int videoFrames, audioBytes, maxVideo, maxAudio, fileCount;
	private boolean failed;

	public void setOnRecordListener(OnRecordListener listener) {
		this.onRecordListener = listener;
	}

	/**
	 * The PCM format of the audio given to addData (the app passes 8000, 16, 1).
	 */
	public void configureAudio(int sampleRate, int bitsPerSample, int channels) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.audioChannels = channels;
	}

	public void configureVideo(int frameRate, int width, int height) {
		this.frameRate = frameRate;
		this.width = width;
		this.height = height;
	}

	/**
	 * @param dirPath the folder the files are written to
	 */
	public void setFilePath(String dirPath) {
		this.filePath = dirPath;
	}

	/**
	 * @param seconds the length of each file; recording goes on in a new file after it
	 */
	public void setDuration(int seconds) {
		this.duration = seconds;
	}

	public synchronized boolean isRecording() {
		return file != null;
	}

	/**
	 * @return whether recording started
	 */
	public synchronized boolean startRecording() {
		if (file != null || filePath == null || frameRate <= 0) {
			return false;
		}
		return open();
	}

	public synchronized void stopRecording() {
		if (file != null) {
			close(false);
		}
	}

	/**
	 * @param type 2 for a JPEG video frame, 1 for a block of PCM audio
	 */
	public synchronized void addData(int type, byte[] data, int length) {
		if (file == null || failed) {
			return;
		}
		if (type == 2) {
			if (length < 2 || data[0] != (byte) 0xFF || data[1] != (byte) 0xD8) {
				fail(ERROR_NO_JPEG, "not a JPEG frame");
				return;
			}
			if (duration > 0 && videoFrames >= duration * frameRate) {
				close(true);
				if (!open()) {
					return;
				}
			}
			videoFrames++;
			maxVideo = Math.max(maxVideo, length);
			chunk("00dc", data, length);
		} else if (type == 1) {
			audioBytes += length;
			maxAudio = Math.max(maxAudio, length);
			chunk("01wb", data, length);
		}
	}

	/**
	 * Stops any recording and forgets the listener.
	 */
	public void release() {
		stopRecording();
		onRecordListener = null;
	}

	private boolean open() {
		File dir = new File(filePath);
		dir.mkdirs();
		File f = new File(dir, "VID" + System.currentTimeMillis() + "_" + ++fileCount + ".avi");
		try {
			file = new RandomAccessFile(f, "rw");
			file.setLength(0);
			currentPath = f.getPath();
			videoFrames = audioBytes = maxVideo = maxAudio = 0;
			failed = false;
			index = new ByteArrayOutputStream();
			file.write(header(0, 0));
		} catch (IOException e) {
			file = null;
			if (onRecordListener != null) {
				onRecordListener.onError(ERROR_UNKNOWN, e.toString());
			}
			return false;
		}
		if (onRecordListener != null) {
			onRecordListener.onStart(currentPath);
		}
		return true;
	}

	private void close(boolean isContinue) {
		boolean ok = true;
		try {
			long moviSize = file.getFilePointer() - MOVI_LIST - 8;
			byte[] idx = index.toByteArray();
			file.write(head("idx1", idx.length));
			file.write(idx);
			long riffSize = file.length() - 8;
			file.seek(0);
			file.write(header(riffSize, moviSize));
			file.close();
		} catch (IOException e) {
			ok = false;
		}
		file = null;
		if (onRecordListener != null) {
			onRecordListener.onCompletion(currentPath, ok, isContinue);
		}
	}

	private void chunk(String id, byte[] data, int length) {
		if (new File(currentPath).getUsableSpace() < length + 8) {
			fail(ERROR_NO_SPACE, "no space left for " + currentPath);
			return;
		}
		try {
			long offset = file.getFilePointer() - MOVI_LIST - 8;
			file.write(head(id, length));
			file.write(data, 0, length);
			if (length % 2 != 0) {
				file.write(0);
			}
			ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			entry.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(0x10).putInt((int) offset).putInt(length);
			index.write(entry.array(), 0, 16);
		} catch (IOException e) {
			fail(ERROR_UNKNOWN, e.toString());
		}
	}

	// The file stays open, so that the stopRecording that follows an error closes it.
	private void fail(int state, String message) {
		failed = true;
		if (onRecordListener != null) {
			onRecordListener.onError(state, message);
		}
	}

	private static byte[] head(String id, int size) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes(StandardCharsets.US_ASCII)).putInt(size).array();
	}

	private byte[] header(long riffSize, long moviSize) {
		int blockAlign = audioChannels * bitsPerSample / 8;
		ByteBuffer b = ByteBuffer.allocate(MOVI_START).order(ByteOrder.LITTLE_ENDIAN);
		b.put(head("RIFF", (int) riffSize)).put("AVI ".getBytes(StandardCharsets.US_ASCII));
		b.put(head("LIST", 294)).put("hdrl".getBytes(StandardCharsets.US_ASCII));
		// main header: frame time, data rate, flags (has index), frames, streams, buffer, size
		b.put(head("avih", 56)).putInt(1000000 / frameRate).putInt(maxVideo * frameRate + sampleRate * blockAlign)
				.putInt(0).putInt(0x10).putInt(videoFrames).putInt(0).putInt(2).putInt(Math.max(maxVideo, maxAudio) + 8)
				.putInt(width).putInt(height).putLong(0).putLong(0);
		b.put(head("LIST", 116)).put("strl".getBytes(StandardCharsets.US_ASCII));
		b.put(head("strh", 56)).put("vidsMJPG".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
				.putInt(1).putInt(frameRate).putInt(0).putInt(videoFrames).putInt(maxVideo).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put(head("strf", 40)).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(width * height * 3).putLong(0).putLong(0);
		b.put(head("LIST", 94)).put("strl".getBytes(StandardCharsets.US_ASCII));
		b.put(head("strh", 56)).put("auds".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(0)
				.putInt(blockAlign).putInt(sampleRate * blockAlign).putInt(0).putInt(audioBytes / blockAlign)
				.putInt(maxAudio).putInt(-1).putInt(blockAlign).putLong(0);
		b.put(head("strf", 18)).putShort((short) 1).putShort((short) audioChannels).putInt(sampleRate)
				.putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample).putShort((short) 0);
		b.put(head("LIST", (int) moviSize)).put("movi".getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}
}
