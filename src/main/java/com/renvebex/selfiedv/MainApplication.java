/*
 * Builds the shared network and image tools once when the process starts, then holds state that
 * screens and CommandService read and write through plain getters and setters. onCreate sets up
 * the Volley singleton, the Universal Image Loader with an unbounded disk cache under
 * PtpConstant.IMAGE_LOADER_CACHE, a LiteHttp client, and the stream library's menu from assets.
 * Because sApplication is assigned in onCreate, getApplication() returns null before that. The
 * flags start false, except isFirstReadData, and keep whatever value a caller last set.
 */
package com.renvebex.selfiedv;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.jieli.lib.stream.tools.ParseHelper;

import com.litesuits.http.LiteHttp;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renvebex.common.http.VolleyManager;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.beans.ShareAppItem;
import com.renvebex.selfiedv.tool.FtpHandlerThread;
import com.renvebex.selfiedv.util.Dbug;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Process-wide state shared by the screens, and the HTTP and image loaders created once.
 */
public class MainApplication extends Application {

	/**
	 * This static handle is what getApplication() returns. BaseActivity and BaseFragment copy it
	 * into their own fields.
	 */
	private static MainApplication sApplication;

	private LiteHttp mLiteHttp;
	private FtpHandlerThread workHandlerThread;
	private BaseFragment currentFragment;
	private ScanResult scanResult;
	private List<ShareAppItem> shareAppList;
	private String deviceUUID;
	private String currentProductType;
	// true until the first device file listing has been requested
	private boolean isFirstReadData = true;
	private boolean isOffLineMode;
	private boolean sdcardState;
	private boolean allowBrowseDev;
	private boolean rtStreamOpen;
	private boolean browseFileGotoOtherActivity;
	private boolean updateDialogShow;
	private boolean isAllowUse;
	private int timerPicture;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: PtpConstant reads it while loading
		sApplication = this;
		// This call only creates the Volley singleton with this context. The returned instance is
		// not kept here.
		VolleyManager.getInstance(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(PtpConstant.IMAGE_LOADER_CACHE)))
				.build();
		// Universal Image Loader must be initialised before any screen loads an image through it,
		// so this runs at startup.
		ImageLoader.getInstance().init(config);
		mLiteHttp = LiteHttp.build(this);
		// If menu.txt is missing or unreadable, the error is only logged. Startup continues
		// without a loaded menu.
		try {
			ParseHelper.getInstance().loadMenu(getAssets().open("menu.txt"));
		} catch (IOException e) {
			Dbug.e("MainApplication", "menu.txt: " + e);
		}
	}

	public static MainApplication getApplication() {
		return sApplication;
	}

	/**
	 * Name of the app's folder on external storage.
	 */
	public String getAppName() {
		// Returns a fixed literal, not the launcher label from resources.
		return "SelfieDV";
	}

	public LiteHttp getLiteHttp() {
		return mLiteHttp;
	}

	public FtpHandlerThread getWorkHandlerThread() {
		return workHandlerThread;
	}

	public void setWorkHandlerThread(FtpHandlerThread workHandlerThread) {
		this.workHandlerThread = workHandlerThread;
	}

	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(BaseFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	public void setScanResult(ScanResult scanResult) {
		this.scanResult = scanResult;
	}

	public List<ShareAppItem> getShareAppList() {
		return shareAppList;
	}

	public void setShareAppList(List<ShareAppItem> shareAppList) {
		this.shareAppList = shareAppList;
	}

	/**
	 * This is null until CommandService receives the device's UUID reply and stores it. It then
	 * posts Events.UuidChange.
	 */
	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setCurrentProductType(String currentProductType) {
		this.currentProductType = currentProductType;
	}

	public boolean getIsFirstReadData() {
		return isFirstReadData;
	}

	public void setIsFirstReadData(boolean isFirstReadData) {
		this.isFirstReadData = isFirstReadData;
	}

	public boolean getIsOffLineMode() {
		return isOffLineMode;
	}

	/**
	 * CommandService sets this to false after the command channel opens.
	 */
	public void setIsOffLineMode(boolean isOffLineMode) {
		this.isOffLineMode = isOffLineMode;
	}

	/**
	 * true when the device has an SD card.
	 */
	public boolean isSdcardState() {
		return sdcardState;
	}

	/**
	 * CommandService stores true only when the SD card reply value is "1".
	 */
	public void setSdcardState(boolean sdcardState) {
		this.sdcardState = sdcardState;
	}

	public void setAllowBrowseDev(boolean allowBrowseDev) {
		this.allowBrowseDev = allowBrowseDev;
	}

	public void setRtStreamOpen(boolean rtStreamOpen) {
		this.rtStreamOpen = rtStreamOpen;
	}

	public void setBrowseFileGotoOtherActivity(boolean browseFileGotoOtherActivity) {
		this.browseFileGotoOtherActivity = browseFileGotoOtherActivity;
	}

	public void setUpdateDialogShow(boolean updateDialogShow) {
		this.updateDialogShow = updateDialogShow;
	}

	public void setIsAllowUse(boolean isAllowUse) {
		this.isAllowUse = isAllowUse;
	}

	/**
	 * Self-timer in seconds: 0, 2 or 10.
	 */
	public void setTimerPicture(int timerPicture) {
		this.timerPicture = timerPicture;
	}
}
