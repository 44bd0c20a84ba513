// Stand-in for the photo editor SDK's sample entry point: there is no editor, so "editing" writes
// a copy of the photo as IMG_yyyyMMdd_HHmmss.jpg beside it and reports that file as the edit.
package org.lasque.tusdkdemo.examples.suite;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvebex.selfiedv.beans.Events;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditMultipleComponentSample {
	private static final String TAG = "EditMultipleComponent";

	/**
	 * Copies input (an existing file) to IMG_yyyyMMdd_HHmmss.jpg (the current time; a later
	 * second when that name is taken) in the same folder, then posts Events.UserEditedPhoto with
	 * its path on the main thread, after this call returns. Nothing is posted when the copy fails.
	 */
	public void showSample(Activity activity, File input) {
		File output = outputFile(input.getAbsoluteFile().getParentFile());
		try {
			Files.copy(input.toPath(), output.toPath());
		} catch (IOException e) {
			Log.e(TAG, "showSample: cannot write " + output, e);
			output.delete();
			return;
		}
		final String path = output.getAbsolutePath();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new Events.UserEditedPhoto(path));
			}
		});
	}

	private static File outputFile(File dir) {
		SimpleDateFormat format = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US);
		long time = System.currentTimeMillis();
		File file = new File(dir, format.format(new Date(time)));
		while (file.exists()) {
			time += 1000;
			file = new File(dir, format.format(new Date(time)));
		}
		return file;
	}
}
