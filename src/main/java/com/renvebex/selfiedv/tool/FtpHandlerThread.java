package com.renvebex.selfiedv.tool;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.beans.FTPLoginInfo;

/**
 * Worker thread for the device's FTP files. Requests reach it through getWorkHandler() and the
 * try* methods; results go to the UI handler.
 */
public class FtpHandlerThread extends HandlerThread {

	private final Context mContext;
	private final MainApplication mApplication;
	private Handler mUIHandler;
	// Created on this thread once its looper runs; null before that
	private volatile Handler mWorkHandler;
	private boolean isDestoryThread = false;

	public FtpHandlerThread(String name, Context context, MainApplication application) {
		super(name);
		mContext = context;
		mApplication = application;
	}

	@Override
	protected void onLooperPrepared() {
		mWorkHandler = new Handler(getLooper());
	}

	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}

	public Handler getWorkHandler() {
		return mWorkHandler;
	}

	public void tryToDownloadThumbnail(String fileName, String localPath, String date) {
	}

	public void tryToDownloadFile(String remoteName, String localPath) {
	}

	public void tryToUploadFile(String localPath, String remoteName, FTPLoginInfo loginInfo) {
	}

	public void setIsDestoryThread(boolean isDestoryThread) {
		this.isDestoryThread = isDestoryThread;
	}
}
