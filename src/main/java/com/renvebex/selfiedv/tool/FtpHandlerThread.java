/*
 * Runs all FTP traffic with the camera on one background looper, so a listing, a download and an
 * upload never overlap and each opens and closes its own connection. The thread must be started
 * before getWorkHandler() is non-null or any try* method can post. A 153 request stores its login
 * in mLoginInfo, and downloads reuse that login, so a download before any listing fails. Uploads
 * carry their own login. Results reach whatever UI handler is set at send time; without one they
 * are dropped.
 */
package com.renvebex.selfiedv.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.beans.FTPLoginInfo;
import com.renvebex.selfiedv.beans.FileInfo;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.TimeFormater;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Worker thread for the device's FTP files. Requests reach it through getWorkHandler() (what=153:
 * log in and list) and the try* methods; all FTP work runs on this thread, one request at a time,
 * each on its own connection. Results go to the UI handler: 257 for each file listed (obj: a
 * FileInfo), 258 when the listing is complete, 260 with a result string (and "File_Name").
 */
public class FtpHandlerThread extends HandlerThread {

	private static final String TAG = "FtpHandlerThread";
	/**
	 * Used only to turn result string ids into text in sendResult.
	 */
	private final Context mContext;
	private volatile Handler mUIHandler;
	// Created on this thread once its looper runs; null before that
	private volatile Handler mWorkHandler;
	// The last login of a listing; downloads use it
	private volatile FTPLoginInfo mLoginInfo;
	private boolean isDestoryThread = false;

	public FtpHandlerThread(String name, Context context, MainApplication application) {
		super(name);
		mContext = context;
	}

	@Override
	protected void onLooperPrepared() {
		// Bound to this thread's looper, so a message sent from any thread runs here after the
		// requests already queued.
		mWorkHandler = new Handler(getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only what=153 does anything; any other message is consumed and ignored.
				if (msg.what == 153) {
					// Stored before listing so later downloads log in the same way; a missing
					// "login_info" leaves null, login throws, and the UI still gets the closing
					// 258.
					mLoginInfo = (FTPLoginInfo) msg.getData().getSerializable("login_info");
					listFiles();
				}
				return true;
			}
		});
	}

	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}

	public Handler getWorkHandler() {
		return mWorkHandler;
	}

	public void tryToDownloadThumbnail(final String fileName, final String localPath, String date) {
		// A new handler on the same looper queues the download behind any listing or transfer
		// already posted; the UI gets 260 with the thumbnail success or failure text.
		new Handler(getLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean ok = download(fileName, localPath);
				sendResult(ok ? R.string.download_thumb_success : R.string.download_thumb_failed, fileName);
			}
		});
	}

	public void tryToDownloadFile(final String remoteName, final String localPath) {
		// A failure is reported with the general operation_error text.
		new Handler(getLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean ok = download(remoteName, localPath);
				sendResult(ok ? R.string.download_file_success : R.string.operation_error, remoteName);
			}
		});
	}

	public void tryToUploadFile(final String localPath, final String remoteName, final FTPLoginInfo loginInfo) {
		new Handler(getLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				FTPClient client = null;
				InputStream in = null;
				try {
					// Logs in with the caller's loginInfo, not mLoginInfo, so an upload works
					// without an earlier listing.
					client = login(loginInfo);
					in = new FileInputStream(localPath);
					// A refused store (false) and an IOException both end as upload_file_failed.
					ok = client.storeFile(remoteName, in);
				} catch (IOException e) {
					Dbug.e(TAG, "upload " + localPath + ": " + e);
				} finally {
					// The stream closes before logout, and both run even when login threw, since
					// they skip null.
					close(in);
					logout(client);
				}
				sendResult(ok ? R.string.upload_file_success : R.string.upload_file_failed, remoteName);
			}
		});
	}

	public void setIsDestoryThread(boolean isDestoryThread) {
		this.isDestoryThread = isDestoryThread;
	}

	/**
	 * Sends each plain file of the working directory as a 257 as it is found. Directories are
	 * skipped. An error part-way leaves the files already sent and still ends with 258.
	 */
	private void listFiles() {
		FTPClient client = null;
		try {
			client = login(mLoginInfo);
			for (FTPFile ftpFile : client.listFiles()) {
				if (ftpFile.isFile()) {
					long time = ftpFile.getTimestamp().getTimeInMillis();
					FileInfo fileInfo = new FileInfo();
					fileInfo.setTitle(ftpFile.getName());
					// Path is the bare remote name, which a download later asks for.
					fileInfo.setPath(ftpFile.getName());
					fileInfo.setSize(ftpFile.getSize());
					// The suffix test ignores case, so "CLIP.AVI" counts as AVI.
					fileInfo.setIsAVI(ftpFile.getName().toLowerCase().endsWith(".avi"));
					fileInfo.setCreateDate(TimeFormater.getFormatedDateTime("yyyy-MM-dd HH:mm:ss", time));
					fileInfo.setDateMes(TimeFormater.formatYMD_HMS(time));
					send(Message.obtain(null, 257, fileInfo));
				}
			}
		} catch (IOException e) {
			Dbug.e(TAG, "list: " + e);
		} finally {
			logout(client);
		}
		// Sent after the finally block even when login or listing failed, so the UI can always
		// finish collecting.
		send(Message.obtain(null, 258));
	}

	private boolean download(String remoteName, String localPath) {
		FTPClient client = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			client = login(mLoginInfo);
			out = new FileOutputStream(localPath);
			ok = client.retrieveFile(remoteName, out);
		} catch (IOException e) {
			Dbug.e(TAG, "download " + remoteName + ": " + e);
		} finally {
			close(out);
			logout(client);
		}
		// A false result or any exception removes whatever was written at localPath.
		if (!ok) {
			// no part-file is left to pass for the downloaded one
			new File(localPath).delete();
		}
		return ok;
	}

	/**
	 * Connects to the camera (the address from selfiedv.device.ip when set), logs in and sets
	 * passive mode and binary transfers.
	 */
	private FTPClient login(FTPLoginInfo loginInfo) throws IOException {
		// With no login (no listing yet) the throw lands in the caller's catch and becomes a
		// failure result.
		if (loginInfo == null) {
			throw new IOException("no login");
		}
		FTPClient client = new FTPClient();
		// Connect gives up after 5 s, and the sockets it opens get a 10 s read timeout.
		client.setConnectTimeout(5000);
		client.setDefaultTimeout(10000);
		client.connect(System.getProperty("selfiedv.device.ip", loginInfo.getHost()), loginInfo.getPort());
		if (!client.login(loginInfo.getUser(), loginInfo.getPassword())) {
			// The socket is closed before throwing, and the reply text is still readable for the
			// message.
			client.disconnect();
			throw new IOException("login refused: " + client.getReplyString());
		}
		// Passive mode makes the phone open the data connections; binary type keeps photo and
		// video bytes unchanged.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	/**
	 * Logout and disconnect each go through close, so a failing logout still disconnects.
	 */
	private void logout(FTPClient client) {
		if (client != null && client.isConnected()) {
			close(client::logout);
			close(client::disconnect);
		}
	}

	/**
	 * An IOException is logged and swallowed so cleanup in finally blocks never throws.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Dbug.e(TAG, "close: " + e);
			}
		}
	}

	private void sendResult(int resId, String fileName) {
		// Receivers compare this text; for example, DeviceBrowseVideoFragment plays only on the
		// download_file_success string.
		Message msg = Message.obtain(null, 260, mContext.getString(resId));
		Bundle data = new Bundle();
		data.putString("File_Name", fileName);
		msg.setData(data);
		send(msg);
	}

	private void send(Message msg) {
		// Read once into a local so a concurrent setUIHandler can't null it between the check and
		// the send.
		Handler handler = mUIHandler;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}
}
