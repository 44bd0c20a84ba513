// Stand-in for the camera maker's stream SDK: AVPlayer's checked failure.
package com.jieli.lib.stream.tools;

public class AVPlayerException extends Exception {
	private static final long serialVersionUID = 1L;

	public AVPlayerException(String message) {
		super(message);
	}
}
