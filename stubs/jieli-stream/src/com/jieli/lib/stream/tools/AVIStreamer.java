// Stand-in for the camera maker's stream SDK: records the frames and audio it is given into AVI
// files. At this stage it writes nothing and never starts recording.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;

public class AVIStreamer {
	private OnRecordListener onRecordListener;
	private int sampleRate;
	private int bitsPerSample;
	private int audioChannels;
	private int frameRate;
	private int width;
	private int height;
	private String filePath;
	// seconds per file
	private int duration;

	public AVIStreamer() {

	}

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

	public boolean isRecording() {
		return false;
	}

	/**
	 * @return whether recording started
	 */
	public boolean startRecording() {
		return false;
	}

	public void stopRecording() {

	}

	/**
	 * @param type 2 for a JPEG video frame, 1 for a block of PCM audio
	 */
	public void addData(int type, byte[] data, int length) {

	}

	/**
	 * Stops any recording and forgets the listener.
	 */
	public void release() {
		stopRecording();
		onRecordListener = null;
	}
}
