/*
 * Gathers the app's shared string and int constants: keys, screen and fragment tags, device
 * command codes followed by their option values, share-target package names, directory names and a
 * few storage paths. Most entries are compile-time constants, but the path values are built by
 * static initializers that run once, when the class is first loaded. Those path fields are not
 * final, so they stay fixed afterwards only as long as no code reassigns them.
 */
package com.renvebex.selfiedv.beans;

import android.os.Environment;

import com.renvebex.selfiedv.MainApplication;

import java.io.File;

public class PtpConstant {
    public static final String P2P_SP_NAME = "ptop_sharedpreferences";

    public static final String APPNAME_CACHE_DIRECTORY = "cache";
    public static final String APPNAME_UPLOAD_DIRECTORY = "Upload";
    public static final String CACHE_PHOTOCACHE_DIRECTORY = "photoCache";

    public static final String LOCALE_LANGUAGE = "locale_language";

    /**
     * Built when PtpConstant is first loaded, so MainApplication.getApplication() must already
     * return the application by then; the result is the external storage path, a separator, the
     * app name, a separator and a literal cache segment, e.g. <storage>/<app name>/cache.
     */
    public static String IMAGE_LOADER_CACHE = Environment.getExternalStorageDirectory().getPath() + File.separator + MainApplication.getApplication().getAppName() + File.separator + "cache";

    /**
     * Not final: assigning a new value later does not change SELFIE_DV_DCIM_PATH, which was
     * already joined from the load-time value.
     */
    public static String ANDROID_PHONE_DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public static String SELFIE_DV_PATH_NAME = "SelfieDV";
    /**
     * Must stay declared below the two fields it joins, because static initializers run in textual
     * order and Java rejects the forward reference; the result is the DCIM path plus a separator
     * plus SelfieDV, e.g. <DCIM path>/SelfieDV.
     */
    public static String SELFIE_DV_DCIM_PATH = ANDROID_PHONE_DCIM_PATH + File.separator + SELFIE_DV_PATH_NAME;

    public static final String MAIN_ACTIVITY2 = "MainActivity2";
    public static final String CAMERA_PLAY_FRAGMENT = "camera_play_fragment";
    public static final String MY_DEVICE_ACTIVITY = "MyDeviceActivity";
    public static final String PHOTO_CHILD_FRAGMENT = "photo_child_fragment";
    public static final String VIDEO_CHILD_FRAGMENT = "video_child_fragment";
    public static final String TYPE_PHOTOVIEW = "type_photoview";
    public static final String CLOUD_PHOTOVIEW = "CloudPhotoView";
    public static final String LOCAL_BROWSE_PHOTO_FRAGMENT = "LocalBrowsePhotoFragment";
    public static final String DEVICE_BROWSE_PHOTO_FRAGMENT = "DeviceBrowsePhotoFragment";
    public static final String DEVICE_BROWSE_VIDEO_FRAGMENT = "DeviceBrowseVideoFragment";
    public static final String UPDATE_URL = "http://updates.example/version/lastest/";
    public static final String USER_FEEDBACK_URL = "http://updates.example/version/feedback/";

    public static final String GALLERY_PHOTOVIEW = "GalleryPhotoView";
    public static final String GALLERY_CHILD_FRAGMENT = "GalleryChildFragment";
    public static final int GALLERY_CHILD_PHOTO = 3;

    public static final String PHOTO_VIEW_ACTIVITY = "photo_view_activity";

    public static final String TYPE_TIMELINE = "type_timeline";
    public static final String TIME_LINE_VIDEO_DATA = "TimeLineActivityVideoData";
    public static final String TIME_LINE_VIDEO_POSITION = "time_line_video_position";

    /**
     * Four int states, 0 to 3, kept distinct so each compares unequal to the others.
     */
    public static final int BTN_GALLERY_NOTEDIT_STATE = 0;
    public static final int BTN_GALLERY_EDIT_STATE = 1;
    public static final int BTN_GALLERY_EDIT_SELECTALL = 2;
    public static final int BTN_GALLERY_EDIT_CANCLE_SELECTALL = 3;

    /**
     * Command codes are strings; each group starts with the command constant and is followed by
     * option strings named for that command, so comparisons need equals rather than int
     * arithmetic.
     */
    public static final String CMD_VIDEO_QUALITY = "2000";
    public static final String CMD_VIDEO_QUALITY_720P = "0";
    public static final String CMD_VIDEO_QUALITY_VGA = "1";
    public static final String VIDEO_QUALITY = "video_quality";

    public static final String CMD_LOOP_VIDEO = "2002";
    public static final String CMD_LOOP_VIDEO_OFF = "0";
    public static final String CMD_LOOP_VIDEO_1MIN = "1";
    public static final String CMD_LOOP_VIDEO_2MIN = "2";
    public static final String CMD_LOOP_VIDEO_3MIN = "3";
    public static final String CMD_LOOP_VIDEO_5MIN = "4";
    public static final String CMD_LOOP_VIDEO_10MIN = "10";

    public static final String CMD_LOOP_SELFIE = "1004";
    public static final String CMD_LOOP_SELFIE_OFF = "0";
    public static final String CMD_LOOP_SELFIE_3P = "1";
    public static final String CMD_LOOP_SELFIE_5P = "2";
    public static final String CMD_LOOP_SELFIE_10P = "3";

    public static final String CMD_SELFIE = "1005";
    public static final String CMD_SELFIE_OFF = "0";
    public static final String CMD_SELFIE_2S = "1";
    public static final String CMD_SELFIE_10S = "2";

    public static final String CMD_SETTING_LANGUAGE = "3006";
    public static final String CMD_SETTING_TAPE = "3101";
    public static final String CMD_SETTING_VIDEO_OVERTURN = "3102";

    /**
     * Share destinations identified by package-name strings; the three MOBILE_ values below follow
     * the same dotted form.
     */
    public static final String WEIXIN = "com.tencent.mm";
    public static final String WEIXIN_CIRCLE = "com.tencent.mm.circle";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String TWITTER = "com.twitter.android";
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String MOBILEQQ = "com.tencent.mobileqq";
    public static final String QZONE = "com.qzone";
    public static final String PINTEREST = "com.pinterest";
    public static final String WEIBO = "com.sina.weibo";

    public static final String MOBILE_SMS = "com.android.sms";
    public static final String MOBILE_OTHER_APP = "com.android.other";
    public static final String MOBILE_EMAIL = "com.android.email";

    /**
     * Album and video argument types are 0 and 1, while GALLERY_CHILD_PHOTO above uses 3, so these
     * ints do not overlap.
     */
    public static final int ARGS_ALBUM_TYPE = 0;
    public static final int ARGS_VIDEO_TYPE = 1;

    public static final String WIFI_CAMERA_PREFIX = "wifi_camera";
    public static final String WAITING_DIALOG = "waiting_dialog";
    public static final String DOWNLOAD_FIRMWORK_FILE_PATH = "download_firmwork_file_path";
    public static final String DOWNLOAD_FIRMWORK_FILE_VERSION = "download_firmwork_file_version";
    public static final String READ_HELP_DIALOG = "read_help_dialog";
    public static final String LAST_CONNECTED_SSID = "last_connected_ssid";
    public static final String NOT_TIPS_VERSION_NAME = "not_tips_version_name";//手机app本地版本
    public static final String NOT_TIPS_FIRMWARE_VERSION_NAME = "not_tips_firmware_version_name";//固件版本
    public static final String RESPONSE_FRAMWARE_DATA_STR = "response_framware_data_str";
    public static final String LOCAL_DEVICE_FIRMWARE_VERSION = "local_device_firmware_version";   //本地设备固件版本
    public static final String SERVICE_DEVICE_FIRMWARE_VERSION = "service_device_firmware_version"; //服务器设备固件版本

    public static final String FIRMWORK_JL_AC51_FILE_NAME = "JL_AC51.bfu";
    public static final String LOCAL_BFU_SDK_VERSION = "6.1";

    public static final String DOWNLOAD_DIRECTORY = "download";
    /**
     * DOWNLOAD_THUMB_DIRECTORY and RECORD_THUMB_DIRECTORY share the text Thumb while
     * UUID_THUMB_DIRECTORY is lowercase thumb; on case-sensitive storage these name different
     * directories.
     */
    public static final String DOWNLOAD_THUMB_DIRECTORY = "Thumb";
    public static final String UUID_NAME = "uuid_name";
    public static final String DEFAULT_UUID = "defaultUUID";

    public static final String UUID_IMAGE_DIRECTORY = "image";
    public static final String UUID_THUMB_DIRECTORY = "thumb";
    public static final String UUID_RECORD_DIRECTORY = "record";
    public static final String RECORD_THUMB_DIRECTORY = "Thumb";

    public static final String FIRST_INTO_VIDEOACTIVITY = "first_into_videoactivity";

    public static final String SHUTDOWN_CAMERA = "shutdown_camera";
    public static final String VLC_URL = "vlc_url";

    public static final String CONNECT_FAILED = "connect_failed";

    /**
     * Plain name string, independent of MainApplication.getAppName(), which supplies the folder in
     * IMAGE_LOADER_CACHE.
     */
    public static final String APP_NAME_DV_RUNNING = "DVRunning";
}
