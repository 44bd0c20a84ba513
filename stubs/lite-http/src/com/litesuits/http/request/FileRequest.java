// Stand-in for the HTTP client library: downloads a URL into a file.
package com.litesuits.http.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileRequest extends AbstractRequest<File> {
	private static final int BUFFER_SIZE = 8 * 1024;

	private final File target;
	// set once the target has been opened for writing, so a failure before that keeps an old file
	private volatile boolean written = false;

	/**
	 * @param target the file the body is written to; missing parent folders are created
	 */
	public FileRequest(String url, File target) {
		super(url);
		this.target = target;
	}

	@Override
	protected File readBody(InputStream in, long total) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		long len = 0;
		OutputStream out = new FileOutputStream(target);
		written = true;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			notifyLoading(total, 0, true);
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				len += count;
				notifyLoading(total, len, false);
			}
		} finally {
			out.close();
		}
		if (total > 0 && len < total) {
			throw new IOException("Body ended after " + len + " of " + total + " bytes");
		}
		notifyLoading(total, len, true);
		return target;
	}

	@Override
	protected void discardResult() {
		if (written) {
			target.delete();
		}
	}
}
