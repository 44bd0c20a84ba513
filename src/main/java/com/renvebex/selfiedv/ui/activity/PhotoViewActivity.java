/*
 * Shows a swipeable gallery of photos in one of two modes, picked by the "type_photoview" intent
 * extra: "LocalBrowsePhotoFragment" for files on the phone, or "DeviceBrowsePhotoFragment" for
 * files listed from a connected device and fetched through the application's FtpHandlerThread. In
 * device mode, missing thumbnails are downloaded on a single-thread executor, and the worker
 * reports back through mHandler; two maps keyed by file name link each reply to its page and local
 * path. EventBus events drive deletion, editor results, thumbnail requests and the share choice,
 * so registration in onCreate is paired with unregistration in onDestroy. Share, upload and edit
 * on device photos first look for a copy in the DCIM folder and download one when it is absent.
 */
package com.renvebex.selfiedv.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.adapter.PhotoViewPagerAdapter;
import com.renvebex.selfiedv.base.BaseActivity;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FileInfo;
import com.renvebex.selfiedv.beans.FileToShare;
import com.renvebex.selfiedv.beans.PhotoViewDataFileInfo;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.beans.ShareAppItem;
import com.renvebex.selfiedv.tool.FtpHandlerThread;
import com.renvebex.selfiedv.ui.dialog.DeleteFileDialog;
import com.renvebex.selfiedv.ui.dialog.ShareDialog;
import com.renvebex.selfiedv.ui.view.ViewPagerFixed;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.BufChangeHex;
import com.renvebex.selfiedv.util.Dbug;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.lasque.tusdkdemo.examples.suite.EditMultipleComponentSample;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends BaseActivity {

	/**
	 * Resolves to the runtime class's simple name, so a subclass would log under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	private ViewPagerFixed viewPager;
	private ImageButton imgbtnBack;
	private TextView tvLeftTitleBar;
	private TextView tvMidTitleBar;
	private RelativeLayout rlTitleBar;
	private LinearLayout llFooter;
	private PhotoViewPagerAdapter mPagerAdapter;
	/**
	 * Handed to the pager adapter in initView; the delete subscriber removes entries from it and
	 * then notifies the adapter.
	 */
	private List<FileInfo> mFileInfoList = new ArrayList<FileInfo>();
	/**
	 * Updated by onPageSelected and read by the share, edit, delete and edited-photo paths to pick
	 * the photo they act on.
	 */
	private int currentPageIndex = 0;
	private RelativeLayout rLBtnShare;
	private RelativeLayout rlBtnUpload;
	private RelativeLayout rlBtnDelete;
	/**
	 * Holds the intent's mode string; every branch in the class compares it with the two mode
	 * names, and any other value matches neither branch.
	 */
	private String type = "";
	private ShareDialog shareDialog;
	private RelativeLayout rlBtnEdit;
	/**
	 * Message code for the delayed share of an edited photo, sent by the UserEditedPhoto
	 * subscriber.
	 */
	private final int USER_EDIT_PHOTO_PATH = 1;
	/**
	 * Last DCIM target built by share, upload or edit in device mode; read when a download
	 * finishes and when an edited photo comes back in device mode.
	 */
	private File mDcimShareFilePath;
	private String mUuidImagePath;
	private String mUuidThumbPath;
	private String mDcimSelfieDvPath;
	private FtpHandlerThread mWorkHandlerThread;
	private ImageView btnUploadPhotoview;
	private ExecutorService service = null;
	private Future<String> future = null;
	/**
	 * Set only when editing a device photo needs a download first; the next download_file_success
	 * reply clears it and opens the editor.
	 */
	private boolean startDownEditPic = false;
	/**
	 * Thumbnail downloads by file name: the page position and local path they belong to; an entry
	 * stays after success, so a name is fetched at most once unless its download fails.
	 */
	private Map<String, Integer> mDownloadFileInfoMap = new HashMap<String, Integer>();
	private Map<String, String> mDownloadPathMap = new HashMap<String, String>();

	/**
	 * Created during activity construction, so callbacks run on the thread that built the
	 * activity; returning false lets the Handler's own handleMessage run as well.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Worker replies use what 260 and carry a result text in obj, matched against string
			// resources to choose the branch.
			case 260:
				String resultMsg = (String) msg.obj;
				if (resultMsg != null) {
					if (resultMsg
							.equals(getString(R.string.download_thumb_success))
							|| resultMsg
									.equals(getString(R.string.download_thumb_failed))) {
						
						 // The worker puts the file name into the message data; it is null when
						 // the key is absent, and the blank checks below then skip all map work.
						 String filename = msg.getData().getString("File_Name",null);
						if (resultMsg
								.equals(getString(R.string.download_thumb_failed))) {
							 // Dropping both entries on failure lets getThumbPicture request this
							 // name again later.
							 if(!TextUtils.isEmpty(filename)){
								 if(mDownloadFileInfoMap!=null && mDownloadFileInfoMap.containsKey(filename)){
									 mDownloadFileInfoMap.remove(filename);
								 }
								 if(mDownloadPathMap!=null && mDownloadPathMap.containsKey(filename)){
									 mDownloadPathMap.remove(filename);
								 }
							 }
						} else if (resultMsg
								.equals(getString(R.string.download_thumb_success))) {
							
							// Only names still present in the maps are handled, so replies
							// arriving after onDestroy nulled the maps are ignored.
							if(mDownloadFileInfoMap!=null && mDownloadPathMap!=null
									&&!TextUtils.isEmpty(filename) && mDownloadFileInfoMap.get(filename)!=null){
								String downloadPath = mDownloadPathMap.get(filename);
								int downloadPosition = mDownloadFileInfoMap.get(filename);
								
								// Points the FileInfo at the downloaded thumbnail so later lookups
								// of this page use the local file.
								mFileInfoList.get(downloadPosition).setFile(new File(downloadPath));
								
								// Finds the page by a tag equal to the file title; when no such
								// view exists, only the FileInfo is updated.
								PhotoView photoView = (PhotoView) viewPager
										.findViewWithTag(mFileInfoList.get(downloadPosition).getTitle());
								// Decodes the whole file on the main thread; a null bitmap, for
								// example from an unreadable file, leaves the page unchanged.
								Bitmap bitmap = BitmapFactory.decodeFile(downloadPath);
		                        if (photoView != null && bitmap != null) {
		                        	photoView.setImageBitmap(bitmap);
		                        }
							}
							
							
						}
					} else if (resultMsg
							.equals(getString(R.string.download_file_success))) {
						showToast(R.string.download_file_success);
						// A plain download, such as from the upload button, only shows the toast;
						// the editor opens only when startDownEditPic was set.
						if (startDownEditPic) {
							startDownEditPic = false;
							if (mDcimShareFilePath != null
									&& mDcimShareFilePath.exists()) {
								new EditMultipleComponentSample().showSample(
										PhotoViewActivity.this,
										mDcimShareFilePath);
							}
						}
					}
				}
				break;

			// Opens the share dialog for the renamed edit when share apps exist, and in every case
			// asks the system album to rescan that path.
			case USER_EDIT_PHOTO_PATH:
				String userEditedPhotoPath = (String) msg.obj;
				File shareFile = new File(userEditedPhotoPath);

				List<ShareAppItem> mShareAppList = MainApplication
						.getApplication().getShareAppList();

				if (shareFile != null && mShareAppList != null
						&& mShareAppList.size() > 0) {
					FileToShare fileToShare = new FileToShare(mShareAppList,
							shareFile);
					shareDialog = ShareDialog.newInstance(fileToShare);
					shareDialog
							.show(getSupportFragmentManager(), null);
				}
				AppUtil.refreshSystemAlbum(
						PhotoViewActivity.this, userEditedPhotoPath);
				break;

			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册订阅者
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_photo_view);

		if (getIntent() != null) {
			type = getIntent().getStringExtra("type_photoview");

			// Both modes read the same extras; only type records which one applies, and it changes
			// button visibility and behaviour later.
			if (type.equals("LocalBrowsePhotoFragment")) {
				PhotoViewDataFileInfo pvdFileInfo = (PhotoViewDataFileInfo) getIntent()
						.getSerializableExtra("GalleryPhotoView");
				if (pvdFileInfo != null
						&& pvdFileInfo.getFileInfoList().size() > 0) {
					mFileInfoList.addAll(pvdFileInfo.getFileInfoList());
					// The starting page index comes from the caller along with the list.
					currentPageIndex = pvdFileInfo.getCurrentPosition();
				}
			} else if (type.equals("DeviceBrowsePhotoFragment")) {
				PhotoViewDataFileInfo fileDataDevice = (PhotoViewDataFileInfo) getIntent()
						.getSerializableExtra("GalleryPhotoView");
				if (fileDataDevice != null
						&& fileDataDevice.getFileInfoList().size() > 0) {
					mFileInfoList.addAll(fileDataDevice.getFileInfoList());
					currentPageIndex = fileDataDevice.getCurrentPosition();
				}
			}
		}
		// initView must run first: initData uses the pager and title views it looks up.
		initView();
		initData();
	}

	private void initView() {
		rlTitleBar = (RelativeLayout) this
				.findViewById(R.id.rl_photoview_title_bar);
		imgbtnBack = (ImageButton) this
				.findViewById(R.id.imgbtn_back_photoview);
		tvLeftTitleBar = (TextView) this
				.findViewById(R.id.tv_left_photoview_title);
		tvMidTitleBar = (TextView) this
				.findViewById(R.id.tv_mid_photoview_title);
		viewPager = (ViewPagerFixed) this.findViewById(R.id.vp_photo_view);

		mPagerAdapter = new PhotoViewPagerAdapter(mFileInfoList);
		viewPager.setAdapter(mPagerAdapter);

		llFooter = (LinearLayout) this
				.findViewById(R.id.gallery_photoview_footer);
		rLBtnShare = (RelativeLayout) this.findViewById(R.id.rl_share_photoview);
		rlBtnUpload = (RelativeLayout) this
				.findViewById(R.id.rl_upload_photoview);
		rlBtnDelete = (RelativeLayout) this.findViewById(R.id.rl_delete_photoview);
		rlBtnEdit = (RelativeLayout) this.findViewById(R.id.rl_edit_photoview);
		btnUploadPhotoview = (ImageView) this.findViewById(R.id.btn_upload_photoview);

		// Device mode wires the upload button and hides delete; local mode hides upload. Delete
		// still gets a listener below, but a hidden view cannot be clicked.
		if (type.equals("DeviceBrowsePhotoFragment")) {
			rlBtnUpload.setOnClickListener(btnClickedListener);
			rlBtnDelete.setVisibility(View.GONE);
		} else if (type.equals("LocalBrowsePhotoFragment")) {
			rlBtnUpload.setVisibility(View.GONE);
		}

		imgbtnBack.setOnClickListener(btnClickedListener);
		rLBtnShare.setOnClickListener(btnClickedListener);
		rlBtnDelete.setOnClickListener(btnClickedListener);
		rlBtnEdit.setOnClickListener(btnClickedListener);

	}

	private void initData() {
		// Setting the item before adding the listener means onPageSelected is not called for the
		// starting page, so the title is filled by the explicit call below.
		viewPager.setCurrentItem(currentPageIndex);
		viewPager.addOnPageChangeListener(onPageChangeListener);
		setIndexAndTime(currentPageIndex, mFileInfoList.size());
		// Device cache directories: <external storage>/<app name>/<device UUID>/image for full
		// images and the same base ending in thumb for thumbnails.
		mUuidImagePath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + MainApplication.getApplication().getAppName()
				+ File.separator
				+ MainApplication.getApplication().getDeviceUUID()
				+ File.separator + "image";
		mUuidThumbPath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + mApplication.getAppName() + File.separator
				+ mApplication.getDeviceUUID() + File.separator 
				+ "thumb";
		mDcimSelfieDvPath = PtpConstant.SELFIE_DV_DCIM_PATH;
		File dcimSelfieDir = new File(mDcimSelfieDvPath);
		// mkdirs' result is not checked; the log line only records the attempt.
		if (!dcimSelfieDir.exists()) {
			dcimSelfieDir.mkdirs();
			Dbug.e(TAG, "mkdirs " + dcimSelfieDir.getAbsolutePath());
		}
		
		
		// The executor and worker thread are set up only in device mode; getThumbPicture depends
		// on both, so thumbnail downloads work only in this mode.
		if(type.equals("DeviceBrowsePhotoFragment")){
			if(service==null){
				service = Executors.newSingleThreadExecutor();
			}
			
			if(mWorkHandlerThread == null && mApplication.getWorkHandlerThread()!=null){
				mWorkHandlerThread = mApplication.getWorkHandlerThread();
			}
			
			if(mWorkHandlerThread != null && mHandler != null){
				// Makes the shared worker thread send its results to this activity's handler.
				mWorkHandlerThread.setUIHandler(mHandler);
			}
			
			if(mWorkHandlerThread!=null){
				mWorkHandlerThread.setIsDestoryThread(false);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// 反注册订阅者
		EventBus.getDefault().unregister(this);
		MainApplication.getApplication().setBrowseFileGotoOtherActivity(false);
		
		// cancel(true) interrupts only the last submitted thumbnail task, since getThumbPicture
		// overwrites future on each call; shutdownNow then tries to stop the running task and
		// drops queued ones.
		if (future != null) {
			future.cancel(true);
			future = null;
		}
		if (service != null) {
			if (!service.isShutdown()) {
				service.shutdownNow();
			}
			service = null;
		}
		
		// Nulled maps make late handler replies fall through their null checks.
		if(mDownloadFileInfoMap!=null){
			mDownloadFileInfoMap.clear();
			mDownloadFileInfoMap=null;
		}
		
		if(mDownloadPathMap!=null){
			mDownloadPathMap.clear();
			mDownloadPathMap=null;
		}
		
		super.onDestroy();
	}

	/**
	 * EventBus订阅者，删除本地图片成功后，刷新数据数据，显示新的页面
	 * 
	 * @param fileData
	 */
	@Subscribe
	public void onEventMainThread(
			Events.BtnGalleryPhotoDelete fileData) {
		// Only local mode sets deleteFile, so in device mode this event changes nothing.
		if (fileData != null && fileData.getClicked()) {
			File deleteFile = null;
			if (type.equals("LocalBrowsePhotoFragment")) {
				deleteFile = mFileInfoList.get(currentPageIndex).getFile();
			} else if (type.equals("DeviceBrowsePhotoFragment")) {
				// do nothing
			}
			
			if (deleteFile != null && deleteFile.exists()) {
				mFileInfoList.remove(currentPageIndex);
				mPagerAdapter.notifyDataSetChanged();
				int nextIndex;
				// Picks the page to show after removal: with 3 photos, deleting index 2 leaves 2,
				// so index 1 is shown; deleting index 0 keeps index 0, now the former second
				// photo. When the list becomes empty, setIndexAndTime returns at once.
				if(currentPageIndex == mFileInfoList.size()){
					nextIndex = currentPageIndex-1;
				}else{
					nextIndex = currentPageIndex;
				}
				setIndexAndTime(nextIndex, mFileInfoList.size());
				
				// The file is deleted after the list update, and the same File object is then
				// passed to the listeners.
				AppUtil.deleteFile(deleteFile);
				showToast(R.string.delete_select_photo);
				if (type.equals("LocalBrowsePhotoFragment")) {
					EventBus.getDefault().post(
							new Events.DeletePhotoTellLocalPhoto(
									deleteFile));
				} else if (type.equals("DeviceBrowsePhotoFragment")) {
						EventBus.getDefault()
						.post(new Events.DeletePhotoTellDeviceBrowse(
								deleteFile));
				}
			}
		}
	}

	/**
	 * EventBus 订阅者 用户编辑完图片后的响应
	 * 
	 * @param userEditedPhoto
	 */
	@Subscribe
	public void onEventMainThread(Events.UserEditedPhoto userEditedPhoto) {
		if (userEditedPhoto != null
				&& !TextUtils.isEmpty(userEditedPhoto.getEditPhotoPath())) {
			String tuEditPhotoPath = userEditedPhoto.getEditPhotoPath();
			String sourcePhotoPath = "";
			// The source is the current local file, or in device mode the DCIM path last set by
			// share, upload or edit.
			if (type.equals("LocalBrowsePhotoFragment")) {
				sourcePhotoPath = mFileInfoList.get(currentPageIndex).getFile()
						.getAbsolutePath();
			} else if (type.equals("DeviceBrowsePhotoFragment")) {
				sourcePhotoPath = mDcimShareFilePath.getAbsolutePath();
			}
			
			if(!TextUtils.isEmpty(sourcePhotoPath)){
				// Renames the edited output to follow the source's name pattern, tells local
				// browsing a file was added, and shares it 500 ms later through the handler.
				String newEditFilePath = changeFileName(sourcePhotoPath, tuEditPhotoPath);
				EventBus.getDefault().post(
						new Events.LocalBrowsePhotoAddFile(true));
				Message shareFileMsg = mHandler.obtainMessage();
				shareFileMsg.what = USER_EDIT_PHOTO_PATH;
				shareFileMsg.obj = newEditFilePath;
				mHandler.sendMessageDelayed(shareFileMsg, 500);	
			}
			
		}
	}

	/**
	 * EventBus 订阅者 图片预览加载图片前如果Bitmap为Null, 触发订阅，下载缩略图.
	 * 
	 * @param photoViewDataNull
	 */
	@Subscribe
	public void onEventMainThread(Events.PhotoViewDataNull photoViewDataNull) {
		if (photoViewDataNull != null) {
			int downLoadPosition = photoViewDataNull.getCurrentPosition();
			// Ignores positions outside the list, for example from a stale event after a deletion.
			if(mFileInfoList != null &&downLoadPosition >= 0 && downLoadPosition < mFileInfoList.size()){
				getThumbPicture(mFileInfoList.get(downLoadPosition),downLoadPosition);
			}
		}
	}
	
	/**
	 * EventBus subscriber: ShareDialog's choice. The chosen app gets the file; email, SMS and "more"
	 * go through the system's chooser.
	 */
	@Subscribe
	public void onEventMainThread(Events.ShareToSocialItem shareItem) {
		// Shares the file by file URI with a generic image type.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareItem.getFile()));
		String packageName = shareItem.getShareAppItem().getSharePackageName();
		try {
			// Packages starting with "com.android." go through the system chooser; for the rest,
			// every ".circle" is removed to get the target package, e.g. "com.example.app.circle"
			// becomes "com.example.app".
			if (packageName.startsWith("com.android.")) {
				startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
			} else {
				intent.setPackage(packageName.replace(".circle", ""));
				startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			showToast(R.string.operation_error);
		}
	}

	/**
	 * 启动线程下载缩略图
	 * @param downloadFileInfo 
	 * @param position
	 */
	private void getThumbPicture(final FileInfo downloadFileInfo,final int position){
		final String fileName = downloadFileInfo.getTitle();
		// Skips a name that is already downloading or already downloaded, so repeated page events
		// do not queue duplicates.
		if(mDownloadFileInfoMap!=null && mDownloadFileInfoMap.containsKey(fileName)){
			Dbug.e(TAG, "mDownloadFileInfoMap has "+fileName);
			return;
		}
		
		File uuidThumbFile = new File(mUuidThumbPath);
		if (!uuidThumbFile.exists()) {
			uuidThumbFile.mkdirs();
		}
		
		// Thumbnails are saved under the thumb cache as <title>.
		final String localPath = mUuidThumbPath + File.separator + fileName;
		final String date = downloadFileInfo.getDateMes();
		// The entries are recorded before submitting so the handler can map the reply back to its
		// page and path.
		mDownloadFileInfoMap.put(fileName, position);
		mDownloadPathMap.put(fileName, localPath);
		// submit(Runnable, result) makes the future yield fileName when done; only the latest
		// future is kept for onDestroy.
		future = service.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor thread; the outcome arrives later as a what-260 message on
				// mHandler.
				mWorkHandlerThread.tryToDownloadThumbnail(fileName, localPath, date);
			}
		}, fileName);
	}
	

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			currentPageIndex = position;
			if (type.equals("LocalBrowsePhotoFragment")) {
				setIndexAndTime(position, mFileInfoList.size());
			} else if (type.equals("DeviceBrowsePhotoFragment")) {
				// 本地缓存中没有该图片时，触发下载缩略图
				setIndexAndTime(position, mFileInfoList.size());
				// Checks the selected page and up to three after it; at position 5 of 7 only
				// indexes 5 and 6 are checked. Each photo with no file in the image cache triggers
				// a PhotoViewDataNull event, handled by getThumbPicture.
				for(int i = position ;i<position+4;i++){
					if(i<mFileInfoList.size()){
						String uuidImagePath = Environment.getExternalStorageDirectory().getPath()
							+ File.separator + MainApplication.getApplication().getAppName()
							+ File.separator
							+ MainApplication.getApplication().getDeviceUUID()
							+ File.separator + "image" + File.separator
							+ mFileInfoList.get(i).getTitle();

						File uuidImageFile = new File(uuidImagePath);
						if (!uuidImageFile.exists()) {
							EventBus.getDefault().post(new Events.PhotoViewDataNull(i, mFileInfoList.get(i)));
						}
					}
					
				}
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Writes "index+1/total" on the left title and a time on the middle title; a negative index
	 * shows "0/total".
	 */
	private void setIndexAndTime(int currentIndex, int totalIndex) {
		if (mFileInfoList != null && mFileInfoList.size() != 0) {
			if (type.equals("LocalBrowsePhotoFragment")) {
				tvLeftTitleBar.setText((currentIndex + 1) + "/" + totalIndex);
				if (currentIndex < 0) {
					tvMidTitleBar.setText("");
				} else {
					String photoPathName = "";
					File currentFile = mFileInfoList.get(
							currentIndex).getFile();
					// A FileInfo without a file gives an empty name, so the length check below
					// fails and the middle title keeps its previous text.
					if (currentFile != null) {
						photoPathName = currentFile.getAbsolutePath();
					}
					String photoNameWithJpg = photoPathName
							.substring(photoPathName
									.lastIndexOf(File.separator) + 1);
					// Takes the text after the last "_" and reads its first 14 characters as
					// yyyyMMddHHmmss: "ab_12345678901234.JPG" gives "1234-56-78 90:12:34". Names
					// of 14 characters or fewer after "_" leave the middle title unchanged.
					String photoName = photoNameWithJpg
							.substring(photoNameWithJpg.lastIndexOf("_") + 1);
					if (photoName.length() > 14) {
						String time_nyr = photoName.substring(0, 4) + "-"
								+ photoName.substring(4, 6) + "-"
								+ photoName.substring(6, 8);
						String time_sfm = photoName.substring(8, 10) + ":"
								+ photoName.substring(10, 12) + ":"
								+ photoName.substring(12, 14);
						tvMidTitleBar.setText(time_nyr + " " + time_sfm);
					}
				}
			} else if (type.equals("DeviceBrowsePhotoFragment")) {
				tvLeftTitleBar.setText((currentIndex + 1) + "/" + totalIndex);

				// Device mode shows the listed create date as given, and only when it is not
				// empty.
				String dateStr = mFileInfoList.get(currentIndex)
						.getCreateDate();
				if (!TextUtils.isEmpty(dateStr)) {
					tvMidTitleBar.setText(dateStr);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape goes full screen, hides the title bar and footer, and turns the pager
		// background black; portrait reverses each step.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setFooterAndTitle(false);

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Full screen is cleared by editing the window attributes directly, and
			// layout-no-limits is cleared as well.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			setFooterAndTitle(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setFooterAndTitle(boolean visibale) {
		if (visibale) {
			rlTitleBar.setVisibility(View.VISIBLE);
			llFooter.setVisibility(View.VISIBLE);
			viewPager.setBackgroundColor(this.getResources().getColor(
					android.R.color.white));
		} else {
			rlTitleBar.setVisibility(View.GONE);
			llFooter.setVisibility(View.GONE);
			viewPager.setBackgroundColor(this.getResources().getColor(
					android.R.color.black));
		}
	}

	View.OnClickListener btnClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgbtn_back_photoview:
				finish();
				break;
			case R.id.rl_share_photoview:
				if (type.equals("LocalBrowsePhotoFragment")) {
					if (mFileInfoList != null && mFileInfoList.size() > 0
							&& mFileInfoList.get(currentPageIndex) != null) {
						File fileSelect = mFileInfoList.get(currentPageIndex)
								.getFile();
						startShareImage(fileSelect);
					}
				} else if (type.equals("DeviceBrowsePhotoFragment")) {
					final FileInfo currentFileInfo = mFileInfoList
							.get(currentPageIndex);
					// The DCIM copy's name comes from BufChangeHex.combinDataStr applied to the
					// title and date message.
					String dcimFileName = BufChangeHex.combinDataStr(
							currentFileInfo.getTitle(),
							currentFileInfo.getDateMes());
					mDcimShareFilePath = new File(mDcimSelfieDvPath
							+ File.separator + dcimFileName);
					String uuidImageFilePath = mUuidImagePath + File.separator
							+ currentFileInfo.getTitle();
					File uuidImageFile = new File(uuidImageFilePath);
					// Prefers the DCIM copy, then the image cache; otherwise it downloads into
					// DCIM, and the success reply only shows a toast, so the user taps share again
					// once the file exists.
					if (mDcimShareFilePath.exists()) {
						startShareImage(mDcimShareFilePath);
					} else if (uuidImageFile.exists()) {
						startShareImage(uuidImageFile);
					} else {
						mWorkHandlerThread
								.tryToDownloadFile(currentFileInfo.getTitle(),
										mDcimSelfieDvPath + File.separator
												+ dcimFileName);
					}
				}
				break;
			case R.id.rl_upload_photoview:
				if (type.equals("DeviceBrowsePhotoFragment")) {
					startDownLoadImageFile();
				}
				break;

			case R.id.rl_edit_photoview:
				startEditPhoto();
				break;
			// Both modes show the same confirmation dialog; the local deletion is done by the
			// BtnGalleryPhotoDelete subscriber when that event arrives.
			case R.id.rl_delete_photoview:
				if (type.equals("LocalBrowsePhotoFragment")) {
					DeleteFileDialog deleteDialog = DeleteFileDialog
							.newInstance(R.string.del_file_or_dir,
									R.string.delete_dialog_content,
									0);
					deleteDialog.show(getSupportFragmentManager(), null);
				} else if (type.equals("DeviceBrowsePhotoFragment")) {
					DeleteFileDialog deleteDialog = DeleteFileDialog
							.newInstance(R.string.del_file_or_dir,
									R.string.delete_dialog_content,
									0);
					deleteDialog.show(getSupportFragmentManager(), null);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 下载镜头图片至SelfieDv的DCIM目录。
	 */
	private void startDownLoadImageFile() {
		// Uses the same DCIM naming as share and edit, so a finished download here also satisfies
		// their existence checks.
		final FileInfo currentFileInfo = mFileInfoList.get(currentPageIndex);
		String dcimFileName = BufChangeHex.combinDataStr(currentFileInfo.getTitle(),
				currentFileInfo.getDateMes());
		mDcimShareFilePath = new File(mDcimSelfieDvPath + File.separator
				+ dcimFileName);
		if (mDcimShareFilePath.exists()) {
			showToast(R.string.download_file_downloaded);
		} else {
			mWorkHandlerThread.tryToDownloadFile(currentFileInfo.getTitle(),
					mDcimSelfieDvPath + File.separator + dcimFileName);

		}
	}

	/**
	 * 显示可分享的App
	 */
	private void startShareImage(File fileSelect) {
		// No dialog appears when the file is missing or the application has no share apps.
		if (null != fileSelect && fileSelect.exists()) {
			Dbug.e(TAG,
					"OnItemClick"
							+ fileSelect.getPath());
			List<ShareAppItem> mShareAppList = MainApplication
					.getApplication().getShareAppList();
			if (fileSelect != null && mShareAppList != null
					&& mShareAppList.size() > 0) {
				FileToShare fileToShare = new FileToShare(mShareAppList,
						fileSelect);
				shareDialog = ShareDialog.newInstance(fileToShare);
				shareDialog.show(getSupportFragmentManager(), null);
			}
		} else {
			Dbug.e(TAG, "File is null ,pelase download it ");
		}
	}

	private void startEditPhoto() {
		File file = null;
		if (type.equals("LocalBrowsePhotoFragment")) {
			if (mFileInfoList != null && mFileInfoList.size() > 0) {
				file = mFileInfoList.get(currentPageIndex).getFile();

				if (file != null && file.exists()) {
					new EditMultipleComponentSample().showSample(
							PhotoViewActivity.this, file);
				} else {
					showToast(R.string.browse_file_err);
				}
			}
		} else if (type.equals("DeviceBrowsePhotoFragment")) {
			if (mFileInfoList != null && mFileInfoList.size() > 0) {
				final FileInfo currentFileInfo = mFileInfoList
						.get(currentPageIndex);
				String dcimFileName = BufChangeHex.combinDataStr(
						currentFileInfo.getTitle(),
						currentFileInfo.getDateMes());
				mDcimShareFilePath = new File(mDcimSelfieDvPath
						+ File.separator + dcimFileName);
				if (mDcimShareFilePath.exists()) {
					new EditMultipleComponentSample().showSample(
							PhotoViewActivity.this, mDcimShareFilePath);
				} else {
					// The flag is set before the download starts so the success reply knows to
					// open the editor on mDcimShareFilePath.
					startDownEditPic = true;
					mWorkHandlerThread
							.tryToDownloadFile(currentFileInfo.getTitle(),
									mDcimSelfieDvPath + File.separator
											+ dcimFileName);
				}
			}
		}
	}

	/**
	 * 更改文件名
	 * 
	 * @param sourcePhotoPath
	 *            原始图片的路径
	 * @param tuEditPhotoPath
	 *            编辑后图片的路径
	 * @return 编辑后的图片修改为原图片的名称
	 */
	private String changeFileName(String sourcePhotoPath,
			String tuEditPhotoPath) {
		// Takes the part of the source name before its last "_"; the source name must contain "_",
		// otherwise substring gets an end index before its start.
		String jpgNumber = sourcePhotoPath.substring(sourcePhotoPath
				.lastIndexOf(File.separator) + 1, sourcePhotoPath
				.lastIndexOf("_"));
		String tuFileName = tuEditPhotoPath.substring(tuEditPhotoPath
				.lastIndexOf(File.separator) + 1, tuEditPhotoPath.length());
		String jpgTimeNum = "";
		// Edited names longer than 19 characters give characters 4–11 plus 13–18: from
		// "xxxx12345678_123456.jpg", "12345678123456". Shorter names give an empty part, e.g.
		// ".../ab_.JPG".
		if (tuFileName.length() > 19) {
			jpgTimeNum = tuFileName.substring(4, 12)
					+ tuFileName.substring(13, 19);
		}
		String newFileName = jpgNumber + "_" + jpgTimeNum;
		// Keeps the source directory and always uses a ".JPG" extension: source "/d/ab_1.JPG"
		// becomes "/d/ab_12345678123456.JPG".
		String newFilePath = sourcePhotoPath.substring(0,
				sourcePhotoPath.lastIndexOf(File.separator) + 1)
				+ newFileName + ".JPG";
		File tuEditPhotoFile = new File(tuEditPhotoPath);
		if (tuEditPhotoFile.exists()) {
			// The renameTo result is not checked, and the new path is returned even when the
			// edited file is missing or the rename fails.
			tuEditPhotoFile.renameTo(new File(newFilePath));
		}
		return newFilePath;
	}
}
