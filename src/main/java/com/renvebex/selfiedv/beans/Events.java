/*
 * Declares the message types posted on EventBus between screens, adapters and CommandService.
 * Subscribers choose by parameter class, so each nested class is its own channel. Every field is
 * final and assigned only in the constructor, so an event cannot be reassigned after posting.
 * Objects it refers to, such as a FileInfo or File, are still shared with the poster. Classes with
 * no fields signal by their type alone.
 */
package com.renvebex.selfiedv.beans;

import java.io.File;

/**
 * EventBus events. Each one only carries the values given to its constructor.
 */
public class Events {

	public static class ConnectErrorDialogConfirm {
		private final boolean confirm;

		public ConnectErrorDialogConfirm(boolean confirm) {
			this.confirm = confirm;
		}
	}

	/**
	 * The two flags are independent: nothing stops both from being true, or both false.
	 */
	public static class PoweroffCamera {
		private final boolean leftBtnClick;
		private final boolean rightBtnClick;

		public PoweroffCamera(boolean leftBtnClick, boolean rightBtnClick) {
			this.leftBtnClick = leftBtnClick;
			this.rightBtnClick = rightBtnClick;
		}

		public boolean getRightBtnClick() {
			return rightBtnClick;
		}
	}

	/**
	 * Pairs the file with the share target. The constructor checks neither, so either may be null.
	 */
	public static class ShareToSocialItem {
		private final File file;
		private final ShareAppItem shareAppItem;

		public ShareToSocialItem(File file, ShareAppItem shareAppItem) {
			this.file = file;
			this.shareAppItem = shareAppItem;
		}

		public File getFile() {
			return file;
		}

		public ShareAppItem getShareAppItem() {
			return shareAppItem;
		}
	}

	/**
	 * The flag is whatever the poster passes; the type alone says a delete was asked for.
	 */
	public static class BtnGalleryPhotoDelete {
		private final boolean clicked;

		public BtnGalleryPhotoDelete(boolean clicked) {
			this.clicked = clicked;
		}

		public boolean getClicked() {
			return clicked;
		}
	}

	public static class BtnGalleryVideoDelete {
		private final boolean clicked;

		public BtnGalleryVideoDelete(boolean clicked) {
			this.clicked = clicked;
		}
	}

	/**
	 * Carries the File that was deleted, so subscribers can drop it from their own lists by
	 * reference or path.
	 */
	public static class DeletePhotoTellLocalPhoto {
		private final File file;

		public DeletePhotoTellLocalPhoto(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	public static class DeletePhotoTellDeviceBrowse {
		private final File file;

		public DeletePhotoTellDeviceBrowse(File file) {
			this.file = file;
		}
	}

	public static class LocalBrowsePhotoAddFile {
		private final boolean addFile;

		public LocalBrowsePhotoAddFile(boolean addFile) {
			this.addFile = addFile;
		}
	}

	/**
	 * PhotoViewPagerAdapter.instantiateItem posts this when a page's file is null or does not
	 * exist. It posts before adding the page's view, so a default POSTING-mode subscriber runs
	 * while that page is not yet in the container. currentPosition is the adapter index at that
	 * moment.
	 */
	public static class PhotoViewDataNull {
		private final int currentPosition;
		private final FileInfo fileInfo;

		public PhotoViewDataNull(int currentPosition, FileInfo fileInfo) {
			this.currentPosition = currentPosition;
			this.fileInfo = fileInfo;
		}

		public int getCurrentPosition() {
			return currentPosition;
		}
	}

	public static class UserEditedPhoto {
		private final String editPhotoPath;

		public UserEditedPhoto(String editPhotoPath) {
			this.editPhotoPath = editPhotoPath;
		}

		public String getEditPhotoPath() {
			return editPhotoPath;
		}
	}

	public static class VideoPlayOnBackPressed {
		private final boolean pressed;

		public VideoPlayOnBackPressed(boolean pressed) {
			this.pressed = pressed;
		}
	}

	/**
	 * Its isConnected, ssid and password match what DeviceListDialog hands BaseActivity, which
	 * opens the socket directly when isConnected is true and otherwise joins with the password.
	 */
	public static class CameraListItem {
		private final boolean isConnected;
		private final String ssid;
		private final String password;

		/**
		 * password "0" means an open network.
		 */
		public CameraListItem(boolean isConnected, String ssid, String password) {
			this.isConnected = isConnected;
			this.ssid = ssid;
			this.password = password;
		}

		public boolean isConnected() {
			return isConnected;
		}

		public String getSsid() {
			return ssid;
		}

		public String getPassword() {
			return password;
		}
	}

	public static class CameraPlayBackPressMessage {
		private final boolean pressed;

		public CameraPlayBackPressMessage(boolean pressed) {
			this.pressed = pressed;
		}
	}

	/**
	 * Has no fields, like ConnectOtherWifiState and UuidChange; one instance is as good as
	 * another.
	 */
	public static class AgainConnectWifiItem {

		public AgainConnectWifiItem() {
		}
	}

	public static class NavigationViewShow {
		private final boolean show;

		public NavigationViewShow(boolean show) {
			this.show = show;
		}

		public boolean getShow() {
			return show;
		}
	}

	public static class CameraWifiListShow {
		private final boolean showList;

		public CameraWifiListShow(boolean showList) {
			this.showList = showList;
		}

		public boolean getShowList() {
			return showList;
		}
	}

	/**
	 * Bundles a download URL, its size and a version name. The size's unit is whatever the poster
	 * uses, since nothing here converts it.
	 */
	public static class DisconnectDeviceMsg {
		private final String downLoadUrl;
		private final float downloadFileSize;
		private final String firmwareVersionName;

		public DisconnectDeviceMsg(String downLoadUrl, float downloadFileSize, String firmwareVersionName) {
			this.downLoadUrl = downLoadUrl;
			this.downloadFileSize = downloadFileSize;
			this.firmwareVersionName = firmwareVersionName;
		}

		public String getDownLoadUrl() {
			return downLoadUrl;
		}

		public float getDownloadFileSize() {
			return downloadFileSize;
		}

		public String getFirmwareVersionName() {
			return firmwareVersionName;
		}
	}

	public static class ConnectOtherWifiState {

		public ConnectOtherWifiState() {
		}
	}

	/**
	 * show and updateType are independent. Only updateType is readable, through getUpdateTpye.
	 */
	public static class ShowDownloadingDialog {
		private final boolean show;
		private final int updateType;

		public ShowDownloadingDialog(boolean show, int updateType) {
			this.show = show;
			this.updateType = updateType;
		}

		public int getUpdateTpye() {
			return updateType;
		}
	}

	/**
	 * The file is passed whatever the flag says, so subscribers should check getDownloadIfSuccess
	 * before using it.
	 */
	public static class DownloadFirmwareState {
		private final boolean downloadIfSuccess;
		private final File downloadFile;

		public DownloadFirmwareState(boolean downloadIfSuccess, File downloadFile) {
			this.downloadIfSuccess = downloadIfSuccess;
			this.downloadFile = downloadFile;
		}

		public boolean getDownloadIfSuccess() {
			return downloadIfSuccess;
		}

		public File getDownloadFile() {
			return downloadFile;
		}
	}

	/**
	 * Same shape as DownloadFirmwareState, kept as a separate class so firmware and app downloads
	 * reach different subscribers.
	 */
	public static class DownloadApkState {
		private final boolean downloadIfSuccess;
		private final File downloadFile;

		public DownloadApkState(boolean downloadIfSuccess, File downloadFile) {
			this.downloadIfSuccess = downloadIfSuccess;
			this.downloadFile = downloadFile;
		}

		public boolean getDownloadIfSuccess() {
			return downloadIfSuccess;
		}

		public File getDownloadFile() {
			return downloadFile;
		}
	}

	public static class FirmwareFileExist {
		private final File firmwareFile;

		public FirmwareFileExist(File firmwareFile) {
			this.firmwareFile = firmwareFile;
		}

		public File getFirmwareFile() {
			return firmwareFile;
		}
	}

	/**
	 * CommandService posts this after storing the new UUID in MainApplication, so subscribers read
	 * it from getDeviceUUID().
	 */
	public static class UuidChange {

		public UuidChange() {
		}
	}

	public static class ScreenShotFile {
		private final File screenShotFile;

		public ScreenShotFile(File screenShotFile) {
			this.screenShotFile = screenShotFile;
		}

		public File getScreenShotFile() {
			return screenShotFile;
		}
	}

	public static class TakeVideoComplete {
		private final File takeVideoFile;

		public TakeVideoComplete(File takeVideoFile) {
			this.takeVideoFile = takeVideoFile;
		}

		public File getTakeVideoFile() {
			return takeVideoFile;
		}
	}

	/**
	 * true when the device side reports its Wi-Fi is off, as the poster decides; nothing here
	 * interprets it.
	 */
	public static class DeviceWifiDisabled {
		private final boolean wifiDisable;

		public DeviceWifiDisabled(boolean wifiDisable) {
			this.wifiDisable = wifiDisable;
		}

		public boolean getWifiDisable() {
			return wifiDisable;
		}
	}
}
