/*
 * Shows the camera's live stream, starts and stops recording and photos on the device or, when the
 * device reports no storage card, on the phone, and keeps the on-screen controls in step with
 * device status. Commands and status requests go out through CommandHub as command-number strings;
 * replies come back as broadcasts, and mReceiver dispatches them by command number to update flags
 * and views or to send follow-up commands. CommandManager holds cached status strings that
 * syncDeviceStatus and changeText read, and an empty value becomes the "-403" sentinel, which
 * triggers a fresh request. AVPlayer delivers frames and audio to onRTStreamListener, which draws
 * them on the MjpegView and, while a no-card recording or capture is flagged, hands them to
 * AVIStreamer or writes a frame to a .jpg file. Changing stream size or quality is a round trip:
 * tryToStop sends "0051", and the success reply reopens the stream with "0050" at the selected
 * level.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.tool.WifiHelper;
import com.renvebex.selfiedv.ui.activity.BrowseFileActivity;
import com.renvebex.selfiedv.ui.activity.MainFunctionActivity;
import com.renvebex.selfiedv.ui.activity.TimelineActivity;
import com.renvebex.selfiedv.ui.dialog.NotificationDialog;
import com.renvebex.selfiedv.ui.dialog.SettingsDialog;
import com.renvebex.selfiedv.ui.lib.MjpegView;
import com.renvebex.selfiedv.ui.lib.PopupMenuShow;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.BufChangeHex;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.HLog;
import com.renvebex.selfiedv.util.IAction;
import com.renvebex.selfiedv.util.IConstant;
import com.renvebex.selfiedv.util.ImageLoaderUtil;
import com.renvebex.selfiedv.util.StorageUtil;
import com.renvebex.selfiedv.util.TimeFormater;
import com.jieli.lib.stream.beans.MenuInfo;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 实时取流回显
 */
public class CameraPlayFragment extends BaseFragment implements ICommon, IAction, IConstant {

    /**
     * Log tag for Dbug and HLog; onCreateView also passes it as the wake lock's tag.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Saved in onAttach; showPopupMenu reads its menu label strings through it, while most other
     * code calls getActivity() instead.
     */
    private Activity mActivity;

    private TextView tvMiddleTitleTop;
    private ImageButton imgBtnSlideMenu, imgBtnRightTop, imgBtnGallery,imgBtnShutdownCamera;
    private ImageButton mImgBtnTakeVideo, mImgbtnSetVoice, imgbtnScreenshot;
    private ImageButton imgbtnSettingMore, imgbtnLandTakeVideo,imgbtnLandTakePhoto, imgbtnLandBack, imgbtnVideoZoom;
    private ImageView imgBatteryState,imgBatteryStateLand, imgViewLightBalance,ibVideoOverturn;
    private LinearLayout llBatteryWifiVertical,mLinearMultiBtns,mRlBottomThreeBtn,llLandTakevideoPhoto;
    /**
     * Surface that draws the stream frames. setAspectRatio copies its layout params to
     * mScreenFlash so the shutter flash covers the same area, and the "0050" reply and onVideo
     * reset its JPEG width, height and light level when the stream size changes.
     */
    private MjpegView mSurfaceView;
    private TextView mScreenFlash, mRecordFlag, tvTakeVideoTime, mTvCountdown, tvTakePhoto, tvTakeVideo,tvVoiceState;
    private RelativeLayout actionBarTop, rlVideoAlreadySaved;
    private RelativeLayout rlNoWifiConnectTips;
    private RelativeLayout rlVideoLandModeTop,rlVideoLandMode;
    private Button btnRtsPlaySize,btnVideoPlayQuality, btnReadHelp;
    private LinearLayout llLightBalance;
    private ImageView ivVideoTakeComplete;
    private TextView tvVideoTakeComplete, btnLightBalance,tvLandVideoQuality, tvGotoSysWifiSetting;
    /**
     * Image loader options built once in onCreate by initDisplayImageOption and reused by the
     * thumbnail loads that handler performs for saved photos and videos.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Request codes for TimelineActivity, started from a positive "0031" reply while
     * isTimelineRequest is set, and for device browsing in enterBrowseFile. onActivityResult
     * switches on resultCode, not on these codes.
     */
    private final int TIMELINE_REQUEST_CODE = 0x0400,BROWSER_REQUEST_CODE=0x0401;
    /**
     * Seconds shown in tvTakeVideoTime while recording. takeVideoRecordingTime adds one per tick
     * and hideRecordingUI resets it to 0; showRecordingUI leaves it as it is.
     */
    private int mTakingVideoSec = 0;
    /**
     * isTaking blocks a second device photo command until the "0013" reply or a switch into photo
     * mode clears it; isBrowseMode follows the "0031" and "0032" replies; mShowing tracks whether
     * the landscape overlay is up and is flipped by the double-tap gesture; isTimelineRequest
     * makes the next positive "0031" reply open TimelineActivity.
     */
    private boolean isTaking = false,isBrowseMode =false,mShowing = true, isOnLeft = false, isTimelineRequest = false;
    /**
     * Self-timer for phone-side photos: startNoCardTaking schedules photoTimerTask on photoTimer
     * every 1000 ms, and cancelTimer cancels and nulls both so a new tap or onDestroy starts from
     * nothing.
     */
    private Timer photoTimer;
    private TakePhotoTimerTask photoTimerTask;
    /**
     * Remaining self-timer seconds, set to 2 or 10 by startNoCardTaking. TakePhotoTimerTask
     * decrements it on the Timer's own thread, and photoHandler reads it when the posted message
     * is handled.
     */
    private int delayTime;
    /**
     * Singletons fetched in onActivityCreated: mCommandHub sends commands and status requests, and
     * mCommandManager holds the cached device status strings read throughout this class.
     */
    private CommandHub mCommandHub;
    private CommandManager mCommandManager;
    /**
     * noCardRecording and noCardTaking route stream frames into phone-side saving in onVideo;
     * isCmdSend keeps at most one stream-open command outstanding until a "0050" reply clears it;
     * isRTSVoiceOpen gates battery polling and audio playback; mIsVertical follows the orientation
     * and gates the gesture detector; mIsRecording is set only by showRecordingUI and cleared only
     * by hideRecordingUI.
     */
    private boolean noCardRecording = false, noCardTaking = false, isCmdExist = false,
            isCmdSend = false,isRTSVoiceOpen = false,isZoomShowing = false, isDigitalZoomCmdSend = false,
            mIsVertical = true, muteMode = false, mIsRecording = false, qualityPopwindowShowing = false;
    private boolean firstTakeVideo = true;
    /**
     * Stream geometry, light level and frame rate, starting at 640x480, 0 and 20. A successful
     * "0050" reply with enough parameters overwrites them, "0057" updates light within 0..16, and
     * the take-video click passes frameRate, videoWidth and videoHeight to initAVIStreamer, so a
     * no-card recording uses the last reported stream size.
     */
    private int videoWidth = 640, videoHeight = 480, light = 0, frameRate = 20;
    /**
     * Cap for noCardRecordPathList. startNoCardRecording can lower it when free space is short,
     * and nothing here raises it again, so a lowered value holds for the rest of the fragment's
     * life.
     */
    private int noCardRecordMax = 30;
    /**
     * Set from the third parameter of a video-quality generic reply; while true, showPopupMenu
     * turns positions 0, 1 and 2 into the values "4", "0" and "1" for that command.
     */
    private boolean videoSize_1080_exist = false;
    /**
     * Stream size slots: 0 is 640x480 and 1 is 1280x720. currentSizePosition follows what the
     * device reports in a "0050" reply and drives setAspectRatio; mSelectSizePosition is the
     * user's pick from btnRtsPlaySize, copied into currentSizePosition when the stream is reopened
     * after a close. onDestroy sets mSelectSizePosition to -1 so that copy is skipped.
     */
    private int currentSizePosition = 0,mSelectSizePosition = 0;
    /**
     * Compared with mItemSelectedPosition, which changeText sets by parsing the device mode "0" or
     * "1"; the photo and video buttons act directly only when it matches, otherwise they first ask
     * the device to switch mode.
     */
    private final int VIDEO_MODE = 0x00, PHOTO_MODE = 0x01;
    private int mItemSelectedPosition;
    /**
     * Stream quality index 0, 1 or 2 decoded from the "0050" reply's level value "1", "5" or "9".
     * It stays -1 until such a reply arrives, and updateDefinition does nothing for a negative
     * position.
     */
    private int currentDefinition = -1;
    /**
     * Set by the size and quality buttons just before they close the stream; the "0051" close
     * reply reopens the stream only while it is set, and a "0050" reply with play state "1" or
     * onStop clears it.
     */
    private boolean isSelectRTSLevel = false;
    /**
     * Set by onPhoto; the next onVideo call clears it, rebuilds the surface at the current stream
     * size and skips that frame, so it is neither drawn, recorded nor saved as a photo.
     */
    private boolean isPhotoStyle = false;
    /**
     * Which of the two fixed surface sizes onVideo last applied: resolution code 4 resets to
     * 640x480 only when this is false and code 5 to 1280x720 only when it is true, so the surface
     * is rebuilt once per change rather than on every frame.
     */
    private boolean isVGA = true;
    /**
     * Quality the user cycles with btnVideoPlayQuality (0, 1, 2), sent as "1", "5" or "9" when the
     * stream is reopened; updateDefinition also overwrites it with the level the device reports.
     */
    private int mStreamSelectLevel = 0;
    /**
     * Local copy of the flip setting; each tap inverts it and sends 1 for true or 0 for false.
     */
    private boolean mVideoOverTurn = false;
    private AVPlayer mAVPlayer;
    private AVIStreamer mAVIStreamer;
    /**
     * Paths of completed no-card segments still on disk, oldest first, kept so the oldest can be
     * deleted once the count reaches noCardRecordMax - 1. Created in onActivityCreated, cleared by
     * stopNoCardRecording and set to null in onDestroy.
     */
    private List<String> noCardRecordPathList;
    private final String FILE_PREFIX = "file://";
    /**
     * savePhotoPath and savePhotoName are set by screenShot and read by the next onVideo call
     * while noCardTaking is set, which writes that frame under those names.
     */
    private String mNoCardRecordVideoPath, savePhotoPath, savePhotoName;
    /**
     * What photoHandler messages mean: LOOP_NO first checks the countdown in delayTime, while
     * LOOP_YES shoots at once and carries the remaining burst shots, spaced LOOP_DELAY (500 ms)
     * apart.
     */
    private final int LOOP_YES = 0X01;
    private final int LOOP_NO = 0X02;
    private final int LOOP_DELAY = 500;

    /**
     * Command ids for settings menus, each taken from the second parameter of the matching generic
     * reply; showPopupMenu sends the chosen value under that id, and the light balance button uses
     * balanceCommonCmd.
     */
    private String balanceCommonCmd;
    private String photoSizeCommonCmd;
    private String videoSizeCommonCmd;
    private String shootingCommonCmd;
    private String delayTimeCommonCmd;
    private String lastZoomMultiple;

    /**
     * Current values from the first parameter of the same generic replies; showPopupMenu compares
     * a choice against the index and sends nothing when they match.
     */
    private String balanceIndex;
    private String photoSizeIndex;
    private String videoSizeIndex;
    private String shootingIndex;
    private String delayTimeIndex;

    /**
     * Screen wake lock created in onCreateView with FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP,
     * acquired in onResume and released in onPause; onDestroy releases it once more only if it is
     * still held.
     */
    private PowerManager.WakeLock wake_lock;
    /**
     * Equals 31,457,280 bytes; startNoCardRecording and startNoCardTaking refuse to start when
     * free space is at or below it.
     */
    private static final long MIN_STORAGE_SPACE = 30 * 1024 * 1024;//30M; unit: BYTE
    private static final int DEFAULT_INTERVAL_TIME = 60; //unit: SEC
    /**
     * Equals 62,914,560 bytes, the size assumed per segment when startNoCardRecording shrinks
     * noCardRecordMax to fit free space.
     */
    private static final long DEFAULT_VIDEO_SIZE = 60 * 1024 * 1024;//60M; unit: BYTE
    /**
     * Map key under which getData stores each operation string.
     */
    private static final String OPERATION = "operation";

    /**
     * Registers mReceiver on the application context for seven stream player actions; onStop
     * unregisters it, so device replies are handled only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dbug.e(tag, "activityLife === onStart ===");
        IntentFilter intentFilter = new IntentFilter("com.jieli.stream.player_special_data");
        intentFilter.addAction("com.jieli.stream.player_device_connection_error");
        intentFilter.addAction("com.jieli.stream.player_device_connection_success");
        intentFilter.addAction("com.jieli.stream.player_device_language_changed");
        intentFilter.addAction("com.jieli.stream.player_init_ctp_socket_success");
        intentFilter.addAction("com.jieli.stream.player_sdcard_online");
        intentFilter.addAction("com.jieli.stream.player_generic_data");
        mApplication.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Keeps the screen on while visible, then either closes the stream in offline mode or
     * refreshes device status and the controls.
     */
    @Override
    public void onResume() {
        super.onResume();
        Dbug.e(tag, "activityLife === onResume ===");
        // Counts resumes over the life of this fragment instance and is never reset, so the voice
        // and white-balance commands below go out on the second and third resumes only; resume 1
        // and resumes 4 onward skip them.
        mStartFragmentTimes++;
        // Acquired without a timeout. Wake locks are reference counted by default, so the release
        // in onPause must run once for every acquire here.
        wake_lock.acquire();
        if (mApplication.getIsOffLineMode()) {
            Dbug.e(tag, "activityLife === onResume ===  tryToStop()");
            tryToStop();
        } else {
            Dbug.d(tag, "-----------onResume-------------:");
            HLog.d(tag, "requestStatus CMD_TIMER_PICTURE_STATUS");
            // Asks for "0028"; a positive countdown in its reply starts the timerPicture display.
            mCommandHub.requestStatus("1", "0028");

            if (mStartFragmentTimes == 2 || mStartFragmentTimes == 3) {
                HLog.d(tag, "CMD_CONTROL_RTS_VOICE ARGS_OPEN_RTS_VOICE,CMD_WHITE_BALANCE ARGS_WHITE_BALANCE_AUTO");
                mCommandHub.sendCommand("1", "0054", "1");
                mCommandHub.sendCommand("1", "1003", "0");
                requestLanguage();
            }
            syncDeviceStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Dbug.e(tag, "activityLife === onPause ===");
        wake_lock.release();
    }

    /**
     * Closes the stream, stops phone-side recording, resets the stream-open guards so the next
     * start can send a fresh open, and drops the broadcast receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        Dbug.e(tag, "activityLife === onStop ===");
        // While isBrowseMode is set no close is sent here; the gallery click already sends its own
        // close before the browser opens.
        if (mAVPlayer != null && !isBrowseMode) {
            Dbug.e(tag,"activityLife === onStop === tryToStop()");
            tryToStop();
        }
        // Phone-side recording depends on frames arriving through this fragment, so it ends when
        // the fragment stops; stopNoCardRecording also clears the segment list and shows the saved
        // banner.
        if (noCardRecording) {
            noCardRecording = false;
            stopNoCardRecording();
        }
        // Clearing the flag abandons a capture armed by screenShot, so no frame arriving later is
        // written as that photo.
        if (noCardTaking) {
            noCardTaking = false;
        }
        // Reset the stream command flags
        isCmdSend = false;
        isSelectRTSLevel = false;

        if (mApplication != null) {
            if (mReceiver != null) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // catching it lets onStop finish in that case.
                try {
                    mApplication.unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    Dbug.e(tag, e.toString());
                }
            }
        }
    }

    /**
     * Synchronize the device status.
     */
    private void syncDeviceStatus() {
        // Reads cached values from CommandManager instead of asking the device. Each empty value
        // becomes the "-403" sentinel, which sends a requestStatus so the reply broadcast fills
        // the view later.
        String valueStr = mCommandManager.getDeviceStatus("0001");
        // Both heartbeat settings are applied on every call, so each resume and each socket-init
        // broadcast sets them again.
        mCommandHub.setHeartbeatTimeout(4);
        mCommandHub.setHeartbeat(7000);
        Dbug.d(tag, "mCommandManager.getDeviceStatus(CMD_DEVICE_MODE) = " + valueStr);
        if (TextUtils.isEmpty(valueStr)) {
            valueStr = "-403";
        }
        int result = -1;
        // Known modes go to changeText; "-403" asks the device for "0001" instead, and its reply
        // reaches changeText through mReceiver. Any other string, such as "5", leaves result at -1
        // and changes nothing.
        switch (valueStr) {
            case "0":
                result = 0;
                break;
            case "1":
                result = 1;
                break;
            case "2":
                result = 2;
                break;
            case "-403":
                HLog.d(tag, "1 requestStatus CMD_DEVICE_MODE 0001");
                mCommandHub.requestStatus("1", "0001");
                break;
        }
        switch (result) {
            case 0:
                changeText("0");
                break;
            case 1:
                changeText("1");
                break;
            case 2:
                changeText("2");
                break;
        }

        String batteryValue = mCommandManager.getDeviceStatus("0012");
        if (TextUtils.isEmpty(batteryValue)) {
            batteryValue = "-403";
        }
        int batteryLevel = -1;
        // Maps "0".."4" to icons, with "2" showing ic_battery_3; the "0012" reply in mReceiver
        // uses the same mapping, so both places must change together. An unknown value leaves both
        // icons as they were.
        switch (batteryValue) {
            case "0":
                batteryLevel = 0;
                break;
            case "1":
                batteryLevel = 1;
                break;
            case "2":
                batteryLevel = 2;
                break;
            case "3":
                batteryLevel = 3;
                break;
            case "4":
                batteryLevel = 4;
                break;
            case "-403":
                batteryLevel = 5;
                break;
        }
        switch (batteryLevel) {
            case 0:
                imgBatteryState.setImageResource(R.mipmap.ic_battery_0);
                imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_0);
                break;
            case 1:
                imgBatteryState.setImageResource(R.mipmap.ic_battery_1);
                imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_1);
                break;
            case 2:
                imgBatteryState.setImageResource(R.mipmap.ic_battery_3);
                imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_3);
                break;
            case 3:
                imgBatteryState.setImageResource(R.mipmap.ic_battery_full);
                imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_full);
                break;
            case 4:
                imgBatteryState.setImageResource(R.mipmap.ic_battery_charging);
                imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_charging);
                break;
            case 5:
                HLog.d(tag, "1 requestStatus CMD_BATTERY_STATE 0012");
                mCommandHub.requestStatus("1", "0012");
                break;
        }

        //real time display control voice
        String rtsVoice = mCommandManager.getDeviceStatus("0054");
        if (TextUtils.isEmpty(rtsVoice)) {
            rtsVoice = "-403";
        }
        int rtsVoiceState = 0;
        switch (rtsVoice) {
            case "0":
                break;
            case "1":
                rtsVoiceState = 1;
                break;
            case "-403":
                rtsVoiceState = 2;
                break;
            default:
                rtsVoiceState = -1;
                break;
        }

        HLog.d(tag, "requestStatus CMD_ENTER_BROWSING_MODE， CMD_RT_STREAM_OPEN");
        // Requested on every sync: the "0031" reply sets isBrowseMode and browse permission, and
        // the "0050" reply runs the stream-open path ending in updateDefinition.
        mCommandHub.requestStatus("1", "0031");
        mCommandHub.requestStatus("1", "0050");
        Dbug.d("MainFunctionActivity", " -syncDeviceStatus-  isBrowseMode : " + isBrowseMode);
    }

    /**
     * Fades the flash overlay from alpha 0.1 to 0 over 100 ms, showing it at the start and hiding
     * it at the end.
     */
    private void flashScreen() {
        AlphaAnimation flash = new AlphaAnimation(0.1f, 0.0f);
        flash.setDuration(100);
        flash.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mScreenFlash.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mScreenFlash.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Starts only when the overlay is GONE, so a second shot inside the same 100 ms does not
        // restart the flash.
        if (mScreenFlash.getVisibility() == View.GONE) {
            mScreenFlash.setVisibility(View.VISIBLE);
            mScreenFlash.startAnimation(flash);
        }
    }

    /**
     * Dismisses an open settings dialog, then plays the shutter sound only when voiceState is on
     * and the music stream volume is above 0.
     */
    private void shootSound() {
        if (mSettingsDialog != null && mSettingsDialog.isAdded()) {
            mSettingsDialog.dismiss();
        }
        if (getActivity() != null && voiceState) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Dbug.d(tag, "volume=:" + volume);
            if (volume != 0) {
                // A new MediaPlayer per shot; its completion listener stops and releases it, so
                // each click frees its own player.
                MediaPlayer mMediaPlayer = MediaPlayer.create(getActivity(), R.raw.camera_click);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    }
                });
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Shows the saved banner with the photo text and schedules MSG_VIDEO_TAKE_COMPLETE to hide it;
     * that handler case only checks visibility and does not read the message's text.
     */
    private void takePhotoComplete() {
        if (rlVideoAlreadySaved != null && rlVideoAlreadySaved.getVisibility() != View.VISIBLE) {
            rlVideoAlreadySaved.setVisibility(View.VISIBLE);
        }
        if (tvVideoTakeComplete != null) {
            tvVideoTakeComplete.setText(getString(R.string.photo_already_saved));
        }
        if (handler != null) {
            // Removing the pending hide first means repeated shots extend the banner: shots at 0
            // and 1500 ms hide it at 3500 ms, not at 2000 ms.
            handler.removeMessages(MSG_VIDEO_TAKE_COMPLETE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_VIDEO_TAKE_COMPLETE, getString(R.string.video_already_saved)), 2000);
        }
    }

    /**
     * Inflates the layout, creates the wake lock, looks up the views, routes their clicks to
     * mOnClickListener, sizes the surface and installs the landscape gesture handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dbug.e(tag, "activityLife === onCreateView ===");
        View view = inflater.inflate(R.layout.fragment_camera_display, container, false);
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Created here but first acquired in onResume, which runs after onCreateView, so the field
        // is set by then.
        wake_lock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), tag);
        actionBarTop = (RelativeLayout) view.findViewById(R.id.action_bar_top);
        mLinearMultiBtns = (LinearLayout) view.findViewById(R.id.ll_multifunction_btn);
        mRlBottomThreeBtn = (LinearLayout) view.findViewById(R.id.rl_three_btn);
        btnVideoPlayQuality = (Button) view.findViewById(R.id.btn_video_play_quality);
        btnRtsPlaySize = (Button) view.findViewById(R.id.btn_rts_play_size);
        btnLightBalance = (TextView) view.findViewById(R.id.btn_light_balance);
        llLightBalance = (LinearLayout) view.findViewById(R.id.ll_light_balance);
        imgViewLightBalance = (ImageView) view.findViewById(R.id.imgv_light_balance);
        imgBtnSlideMenu = (ImageButton) view.findViewById(R.id.imgBtn_left_top_slide);
        imgBtnRightTop = (ImageButton) view.findViewById(R.id.imgBtn_right_top_setting);
        tvMiddleTitleTop = (TextView) view.findViewById(R.id.tv_base_title);
        imgBatteryState = (ImageView) view.findViewById(R.id.img_camera_battery_state);
        imgBatteryStateLand = (ImageView) view.findViewById(R.id.img_land_battery_state);
        mImgbtnSetVoice = (ImageButton) view.findViewById(R.id.imgbtn_set_voice);
        mImgBtnTakeVideo = (ImageButton) view.findViewById(R.id.imgbtn_take_video);
        imgbtnScreenshot = (ImageButton) view.findViewById(R.id.imgbtn_screenshot);
        mScreenFlash = (TextView) view.findViewById(R.id.fl_screen_flash);
        mRecordFlag = (TextView) view.findViewById(R.id.record_flag);
        imgBtnGallery = (ImageButton) view.findViewById(R.id.img_btn_gallery);
        imgbtnLandTakeVideo = (ImageButton) view.findViewById(R.id.imgbtn_land_take_video);
        imgbtnLandTakePhoto = (ImageButton) view.findViewById(R.id.imgbtn_land_take_photo);
        imgbtnLandBack = (ImageButton) view.findViewById(R.id.imgbtn_land_back);
        imgbtnVideoZoom = (ImageButton) view.findViewById(R.id.imgbtn_video_zoom_area);
        imgbtnSettingMore = (ImageButton) view.findViewById(R.id.imgbtn_setting_more);
        tvTakeVideoTime = (TextView) view.findViewById(R.id.tv_take_video_time);
        rlVideoAlreadySaved = (RelativeLayout) view.findViewById(R.id.rl_video_already_saved);
        ivVideoTakeComplete = (ImageView) view.findViewById(R.id.iv_video_take_complete);
        tvVideoTakeComplete = (TextView) view.findViewById(R.id.tv_video_take_complete);
        imgBtnShutdownCamera = (ImageButton) view.findViewById(R.id.imgBtn_shutdown_camera);
        tvLandVideoQuality = (TextView) view.findViewById(R.id.tv_land_video_quality);
        mTvCountdown = (TextView) view.findViewById(R.id.countdown);
        rlNoWifiConnectTips = (RelativeLayout)view.findViewById(R.id.rl_no_wifi_connect_tips);
        tvGotoSysWifiSetting = (TextView) view.findViewById(R.id.tv_goto_sys_wifi_setting);
        btnReadHelp = (Button) view.findViewById(R.id.btn_read_help);
        ibVideoOverturn = (ImageView)view.findViewById(R.id.ib_video_overturn);
        ibVideoOverturn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_video_overturn_selector));
        rlVideoLandModeTop = (RelativeLayout)view.findViewById(R.id.rl_video_land_mode_top);
        rlVideoLandMode = (RelativeLayout)view.findViewById(R.id.rl_video_land_mode);
        llLandTakevideoPhoto = (LinearLayout) view.findViewById(R.id.ll_land_takevideo_photo);
        llBatteryWifiVertical = (LinearLayout) view.findViewById(R.id.ll_battery_wifi_vertical);
        tvVoiceState = (TextView) view.findViewById(R.id.tv_voice_state);
        tvTakeVideo = (TextView) view.findViewById(R.id.tv_take_video);
        tvTakePhoto = (TextView) view.findViewById(R.id.tv_take_photo);

        tvMiddleTitleTop.setText(R.string.title_top_video_play);
        imgBtnSlideMenu.setOnClickListener(mOnClickListener);
        imgBtnShutdownCamera.setOnClickListener(mOnClickListener);
        imgBtnRightTop.setOnClickListener(mOnClickListener);
        mImgBtnTakeVideo.setOnClickListener(mOnClickListener);
        imgbtnScreenshot.setOnClickListener(mOnClickListener);
        btnRtsPlaySize.setOnClickListener(mOnClickListener);
        btnLightBalance.setOnClickListener(mOnClickListener);
        llLightBalance.setOnClickListener(mOnClickListener);
        ibVideoOverturn.setOnClickListener(mOnClickListener);
        btnVideoPlayQuality.setOnClickListener(mOnClickListener);
        mImgbtnSetVoice.setOnClickListener(mOnClickListener);
        imgBtnGallery.setOnClickListener(mOnClickListener);
        imgbtnSettingMore.setOnClickListener(mOnClickListener);
        imgbtnLandTakeVideo.setOnClickListener(mOnClickListener);
        imgbtnLandTakePhoto.setOnClickListener(mOnClickListener);
        imgbtnLandBack.setOnClickListener(mOnClickListener);
        imgbtnVideoZoom.setOnClickListener(mOnClickListener);
        tvGotoSysWifiSetting.setOnClickListener(mOnClickListener);
        btnReadHelp.setOnClickListener(mOnClickListener);

        mSurfaceView = (MjpegView) view.findViewById(R.id.surface_video);
        // Runs before any stream size is known, so it uses currentSizePosition 0 and the 640x480
        // shape until a "0050" reply says otherwise.
        setAspectRatio();
        setGestureDetector(view);
        return view;
    }

    /**
     * Double tap toggles the landscape overlay; the other callbacks only consume events.
     */
    private void setGestureDetector(View playerView) {
        final GestureDetector gesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!mShowing) {
                            showOverlayTimeout();
                        } else {
                            hideOverlay();
                        }
                        return true;
                    }
                });

        // In portrait the listener returns false, so touches pass through untouched and the double
        // tap has no effect.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsVertical) {
                    return false;
                }
                return gesture.onTouchEvent(event);
            }
        });
    }

    /**
     * Returns true, with a toast, while recording or taking a photo; recording wins when both are
     * set. Callers return at once on true.
     */
    private boolean checkIfRecordingOrTakingPhoto() {
        boolean ret = false;
        if (mIsRecording || isTaking) {
            ret = true;
            if (mIsRecording) {
                showToastShort(R.string.it_is_recording);
            } else if (isTaking) {
                showToastShort(R.string.taking_photo);
            }
        }
        return ret;
    }

    /**
     * Builds a dropdown from ParseHelper's menu data for the given command and sends the chosen
     * value under commonCmd. The one call in this class passes balanceCommonCmd and balanceIndex
     * with the light balance layout as anchor.
     */
    private void showPopupMenu(View viewButton, String parentCmd, final String commonCmd, final String modeIndex) {
        // Any null view or empty string aborts before building the menu, which is why the light
        // balance click first requests "1003" when its command id or index is still unknown.
        if(viewButton == null || TextUtils.isEmpty(parentCmd)
                || TextUtils.isEmpty(commonCmd) || TextUtils.isEmpty(modeIndex)){
            Dbug.e(tag, "showPopupMenu param is null! " );
            return;
        }
        List<MenuInfo> menuList = ParseHelper.getInstance().getMenuData(parentCmd,commonCmd);
        // For "1003" the labels are replaced with localized strings by item id 0 to 4; items with
        // any other id keep the text from ParseHelper.
        if("1003".equals(commonCmd)) {
            for(int i = 0; i < menuList.size(); i++) {
                MenuInfo mMenuInfo = menuList.get(i);
                switch (mMenuInfo.getId()) {
                    case 0:
                        mMenuInfo.setText(mActivity.getString(R.string.white_balance_auto));
                        break;
                    case 1:
                        mMenuInfo.setText(mActivity.getString(R.string.white_balance_sunlight));
                        break;
                    case 2:
                        mMenuInfo.setText(mActivity.getString(R.string.white_balance_cloudy));
                        break;
                    case 3:
                        mMenuInfo.setText(mActivity.getString(R.string.white_balance_tungsten));
                        break;
                    case 4:
                        mMenuInfo.setText(mActivity.getString(R.string.white_balance_fluorescent));
                        break;
                }
            }
        }
        List<String> mResListLeft = new ArrayList<>();
        for(int i = 0; i < menuList.size(); i++){
            mResListLeft.add(menuList.get(i).getImage());
        }
        final PopupMenuShow popupMenuShowCenter = new PopupMenuShow(getActivity(),mResListLeft,menuList);
        popupMenuShowCenter.setOnPopItemClickListener(new PopupMenuShow.OnPopItemClickListener() {
            @Override
            public void onItemClick(List<String> data, int position) {
                if(position < data.size()){
                    String commandId = null;
                    // With the 1080 option present, position 0 sends "4", 1 sends "0" and 2 sends
                    // "1"; without it the position itself is sent, so position 2 sends "2".
                    if(commonCmd.equals(videoSizeCommonCmd) && videoSize_1080_exist){
                        switch (position){
                            case 0:
                                commandId = "4";
                                break;
                            case 1:
                                commandId = "0";
                                break;
                            case 2:
                                commandId = "1";
                                break;
                        }
                    }else{
                        commandId = position+"";
                    }
                    // Nothing is sent when the pick equals the current index; otherwise the
                    // device's generic reply updates the index and the label.
                    if(!modeIndex.equals(commandId)){
                        CommandHub.getInstance().sendCommand("1",commonCmd,commandId);
                    }
                }
                popupMenuShowCenter.dismiss();
            }
        });
        popupMenuShowCenter.showAsDropDown(viewButton);
    }

    /**
     * check if the Dv Wifi is connected
     * @return true if the Dv Wifi is not connected
     */
    private boolean checkIsConnectDvWifi() {
        // Also shows the connection toast when it returns true, so callers only need to return.
        boolean isError = false;
        if (!WifiHelper.getInstance(getActivity()).isWifiOpen()
                || !AppUtil.checkIfSelfieDvWifi(getActivity(), false)) {
            isError = true;
            showToastShort(R.string.connect_network_failure);
        }
        return isError;
    }

    //界面横竖屏处理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // isAdded guards getResources, which needs the fragment to be attached.
        if(isAdded()){
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w_screen = dm.widthPixels;
            int h_screen = dm.heightPixels;
            mSurfaceView.setDisplayScreenSize(w_screen, h_screen);
            Dbug.i(tag, "mSurfaceView setDisplayScreenSize: "
                    +",w_screen:"+w_screen+",h_screen: "+h_screen);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏，全屏显示
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // mIsVertical false enables the double-tap gesture and makes setFooterAndBar show the
            // landscape controls.
            mIsVertical = false;
            setFooterAndBar(mIsVertical);
            setAspectRatio();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Clears FLAG_FULLSCREEN through the window attributes and also clears
            // FLAG_LAYOUT_NO_LIMITS, returning the window to its normal portrait layout.
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setAttributes(attrs);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mIsVertical = true;
            setFooterAndBar(mIsVertical);
            setAspectRatio();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the surface from the display size and the current stream shape. Portrait 1080x1920
     * with 640x480 gives ratio_width 1.6875 and ratio_height 4.0, so the else branch sets
     * 1080x810; with 1280x720 it sets 1080x607. Landscape 1920x1080 with 640x480 gives 3.0 against
     * 2.25, so the view takes the whole display.
     */
    private void setAspectRatio() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float DEFAULT_VIDEO_WIDTH = 640f;
        float DEFAULT_VIDEO_HEIGHT = 480f;
        // Any currentSizePosition other than 0 or 1 keeps the 640x480 defaults.
        if (currentSizePosition == 0) {
            DEFAULT_VIDEO_WIDTH = 640f;
            DEFAULT_VIDEO_HEIGHT = 480f;
        } else if (currentSizePosition == 1) {
            DEFAULT_VIDEO_WIDTH = 1280f;
            DEFAULT_VIDEO_HEIGHT = 720f;
        }
        final float ratio_width = size.x / DEFAULT_VIDEO_WIDTH;
        final float ratio_height = size.y / DEFAULT_VIDEO_HEIGHT;
        final float aspectRatio = DEFAULT_VIDEO_WIDTH / DEFAULT_VIDEO_HEIGHT;

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

        if (ratio_width > ratio_height) {
            layoutParams.width = size.x;
            layoutParams.height = size.y;
            Dbug.i(tag, "setAspectRatio  ratio_width > ratio_height : layoutParams.width: "+layoutParams.width
                    +" layoutParams.height:"+layoutParams.height);
            Dbug.i(tag, "setAspectRatio ratio_width > ratio_height : size.x: "+size.x
                    +" size.y:"+size.y);
        } else {
            layoutParams.width = size.x;
            layoutParams.height = (int) (size.x / aspectRatio);
            Dbug.i(tag, "setAspectRatio ratio_width <= ratio_height : layoutParams.width: "+layoutParams.width
                    +" layoutParams.height:"+layoutParams.height);
            Dbug.i(tag, "setAspectRatio ratio_width <= ratio_height : size.x: "+size.x
                    +" size.y:"+size.y);
        }
        // The flash overlay gets the same params, so it always matches the surface.
        mSurfaceView.setLayoutParams(layoutParams);
        mScreenFlash.setLayoutParams(layoutParams);
    }

    /**
     * Toggles between the portrait controls and the landscape overlay; the portrait branch also
     * shows the flip button, which the landscape branch leaves as it is.
     */
    private void setFooterAndBar(boolean isVertical) {
        if (isVertical) {
            actionBarTop.setVisibility(View.VISIBLE);
            mLinearMultiBtns.setVisibility(View.VISIBLE);
            mRlBottomThreeBtn.setVisibility(View.VISIBLE);
            llBatteryWifiVertical.setVisibility(View.VISIBLE);
            imgbtnVideoZoom.setVisibility(View.VISIBLE);
            rlVideoLandModeTop.setVisibility(View.GONE);
            llLandTakevideoPhoto.setVisibility(View.GONE);
            ibVideoOverturn.setVisibility(View.VISIBLE);
        } else {
            actionBarTop.setVisibility(View.GONE);
            mLinearMultiBtns.setVisibility(View.GONE);
            mRlBottomThreeBtn.setVisibility(View.GONE);
            llBatteryWifiVertical.setVisibility(View.GONE);
            imgbtnVideoZoom.setVisibility(View.GONE);
            rlVideoLandModeTop.setVisibility(View.VISIBLE);
            llLandTakevideoPhoto.setVisibility(View.VISIBLE);
            // Reapplies the recording look in landscape, which also restarts the one-second ticker
            // from now and adds a second at once, since showRecordingUI posts it with no delay.
            if(mIsRecording){
                showRecordingUI();
                Dbug.e(tag,"showRecordingUI() 3");
            }
        }
    }

    /**
     * Reapplies localized strings after a device language change; the voice label and its colour
     * follow muteMode.
     */
    private void initializeTextLanguage() {
        tvMiddleTitleTop.setText(R.string.title_top_video_play);
        HLog.d(tag, "initializeTextLanguage muteMode " + muteMode);
        if (muteMode) {
            tvVoiceState.setText(getResources().getString(R.string.btn_close_voice));
            tvVoiceState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        } else {
            tvVoiceState.setText(getResources().getString(R.string.btn_voice));
            tvVoiceState.setTextColor(getResources().getColor(R.color.btn_funtion_textcolor_selector));
        }
        tvTakeVideo.setText(getResources().getString(R.string.btn_take_video));
        tvTakePhoto.setText(getResources().getString(R.string.btn_take_photo));
    }

    /**
     * Builds one map per string in R.array.camera_list, each holding that string under OPERATION.
     */
    private ArrayList<Map<String, Object>> getData() {
        final ArrayList<Map<String, Object>> list = new ArrayList<>();
        final String[] operations = getResources().getStringArray(R.array.camera_list);
        for (String operation : operations) {
            final Map<String, Object> map = new HashMap<>();
            map.put(OPERATION, operation);
            list.add(map);
        }
        return list;
    }

    /**
     * Creates the stream player and its socket before any view exists, then sets up image options
     * and schedules the first battery poll.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbug.e(tag, "activityLife === onCreate ===");
        mAVPlayer = new AVPlayer();
        // If socket creation fails, only a log entry marks it and the player object remains; if
        // startListening throws, the error is logged and the created socket is kept.
        boolean result = mAVPlayer.createSocket(2224, -1, "", 2);
        if (result) {
            mAVPlayer.setQueueMax(1, 30, 256);
            try {
                mAVPlayer.startListening();
            } catch (AVPlayerException e) {
                com.jieli.lib.stream.util.Dbug.e(tag, "Start Process fail");
                e.printStackTrace();
            }
            com.jieli.lib.stream.util.Dbug.i(tag, "Create socket success");
        } else {
            Dbug.e(tag, "Create socket fail");
        }
        initDisplayImageOption();

        // The handler and runnable are field initializers, so both are non-null here; the first
        // poll runs 60,000 ms later and asyncBatteryStateRunnable reschedules itself from then on.
        if (handler != null && asyncBatteryStateRunnable != null) {
            handler.postDelayed(asyncBatteryStateRunnable, 60 * 1000);
        }
    }

    /**
     * Keeps the activity for showPopupMenu's string lookups.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Fetches the command singletons, creates the segment list once and creates the AVIStreamer
     * once with its record listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dbug.e(tag, "activityLife----onActivityCreated --------");
        mCommandHub = CommandHub.getInstance();
        mCommandManager = CommandManager.getInstance();
        // The null checks keep a list or streamer that already exists when the activity is
        // recreated around this fragment.
        if (noCardRecordPathList == null) {
            noCardRecordPathList = new ArrayList<String>();
        }
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(new OnRecordListener() {
                @Override
                public void onStart(String filePath) {
                    Dbug.w(tag, "OnRecordListener onStart filePath:" + filePath);
                }

                @Override
                public void onCompletion(String filePath, boolean isSuccess, boolean isContinue) {
                    Dbug.w(tag, "OnRecordListener onCompletion filePath:" + filePath + ",isSuccess " + isSuccess + ",isContinue " + isContinue);
                    if (!isSuccess) {
                        // The toast and stop run through runOnUiThread, while the file deletion
                        // below runs on the calling thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToastShort(R.string.recording_failed);
                                noCardRecording = false;
                                stopNoCardRecording();
                            }
                        });
                        if (!TextUtils.isEmpty(filePath)) {
                            File noSuccessFile = new File(filePath);
                            if (noSuccessFile.exists() && noSuccessFile.isFile()) {
                                if (noSuccessFile.delete()) {
                                    Dbug.w(tag, "no card record failed!");
                                }
                            }
                        }
                    } else {
                        // Only segments with isContinue set are tracked. With noCardRecordMax 30
                        // the list grows to 29 entries; the next segment deletes the oldest file
                        // and appends, keeping 29. If startNoCardRecording lowered the cap to 0 or
                        // 1, the first segment is still added, and from then on each new one
                        // replaces the only entry.
                        if (isContinue && noCardRecordPathList != null) {
                            int size = noCardRecordPathList.size();
                            if (size == 0) {
                                noCardRecordPathList.add(filePath);
                            } else if (size < noCardRecordMax - 1) {
                                noCardRecordPathList.add(filePath);
                            } else {
                                String filePathRemove = noCardRecordPathList.get(0);
                                File delFile = new File(filePathRemove);
                                if (delFile.exists() && delFile.isFile()) {
                                    if (delFile.delete()) {
                                        Dbug.e(tag, "memory size is full,so delete the earliest video. path :" + filePathRemove);
                                    }
                                }
                                noCardRecordPathList.remove(0);
                                noCardRecordPathList.add(filePath);
                                Dbug.e(tag, "remove after noCardRecordPathList size : " + noCardRecordPathList.size());
                            }
                        }
                        if (isSuccess) {
                            changeRecordedVideoFileName(filePath);
                        }
                    }
                }

                @Override
                public void onError(int state, String messages) {
                    Dbug.e(tag, "OnRecordListener onError state:" + state + ",messages " + messages);
                    Message message = recHandler.obtainMessage();
                    message.what = state;
                    recHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Renames a finished segment to "REC" + serial + "_" + lastModified time + ".avi" inside
     * SELFIE_DV_DCIM_PATH and asks the system album to index it.
     */
    private void changeRecordedVideoFileName(String filePath) {
        Dbug.e(tag, "changeRecordedVideoFileName " + filePath);
        File recordVideoFile = new File(filePath);
        if (recordVideoFile != null && recordVideoFile.exists()) {
            String oldFileName = recordVideoFile.getName();
            String videoSerialNum = "00000";
            // The serial is five characters ending one before the last underscore: for
            // "X123456_tail.avi" the underscore is at index 7, so substring(1, 6) gives "12345".
            // An underscore before index 6 keeps "00000".
            int timeEndPosition = oldFileName.lastIndexOf("_");
            if (timeEndPosition >= 6) {
                videoSerialNum = oldFileName.substring(timeEndPosition - 6, timeEndPosition - 1);
            }
            Dbug.e(tag, "videoSerialNum " + videoSerialNum);
            // The new name uses the file's last-modified time formatted as yyyyMMdd_HHmmss, so two
            // segments finishing in the same second would get the same name.
            String modifyTime = TimeFormater.getFormatedDateTime(TimeFormater.yyyyMMdd_HHmmss, recordVideoFile.lastModified());
            String newFileName = "REC" + videoSerialNum + "_" + modifyTime + ".avi";
            String newFilePath = PtpConstant.SELFIE_DV_DCIM_PATH + File.separator + newFileName;
            Dbug.e(tag, "newFilePath " + newFilePath);
            if (recordVideoFile.renameTo(new File(newFilePath))) {
                Dbug.e(tag, "Create newFilePath is OK");
                AppUtil.refreshSystemAlbum(MainApplication.getApplication(), newFilePath);
            } else {
                Dbug.e(tag, "Create newFilePath is NG");
                // One retry, made only when the source still exists; a second failure leaves the
                // file under its old name without logging again.
                if (recordVideoFile.exists() && recordVideoFile.renameTo(new File(newFilePath))) {
                    Dbug.e(tag, "Create newFilePath is OK");
                    AppUtil.refreshSystemAlbum(MainApplication.getApplication(), newFilePath);
                }
            }
            // The rotation list follows a renamed segment, or it could never delete it.
            if (!recordVideoFile.exists() && noCardRecordPathList != null) {
                Collections.replaceAll(noCardRecordPathList, filePath, newFilePath);
            }
        } else {
            Dbug.e(tag, "recordVideoFile is no exist");
        }
    }

    /**
     * Stops every scheduled source before releasing the player, the streamer and the surface, then
     * resets the capture flags.
     */
    @Override
    public void onDestroy() {
        // Nulling each runnable as well as removing it makes its own run() check fail, so a copy
        // that is already running cannot post itself again.
        if (handler != null && asyncBatteryStateRunnable != null) {
            handler.removeCallbacks(asyncBatteryStateRunnable);
            asyncBatteryStateRunnable = null;
        }
        if (handler != null && takeVideoRecordingTime != null) {
            handler.removeCallbacks(takeVideoRecordingTime);
            takeVideoRecordingTime = null;
        }
        if (wake_lock != null && wake_lock.isHeld()) {
            wake_lock.release();
        }
        // The streamer is released before the path list is cleared, so no further onCompletion
        // callback from it reaches this fragment.
        if (mAVIStreamer != null) {
            mAVIStreamer.release();
            mAVIStreamer = null;
        }
        light = 0;
        isCmdSend = false;
        isDigitalZoomCmdSend = false;
        noCardTaking = false;
        noCardRecording = false;
        isPhotoStyle = false;
        isTaking = false;
        // -1 makes the "0051" handler skip copying a user size pick.
        mSelectSizePosition = -1;
        if (noCardRecordPathList != null) {
            noCardRecordPathList.clear();
            noCardRecordPathList = null;
        }
        if (handler != null) {
            // Drops everything still queued on handler, including timerPicture and delayed MSG_*
            // messages; photoHandler and recHandler are not cleared here, and cancelTimer below
            // stops the countdown that feeds photoHandler.
            handler.removeCallbacksAndMessages(null);
        }
        if (mAVPlayer != null) {
            try {
                mAVPlayer.destroy();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
        }
        if (mSurfaceView != null) {
            mSurfaceView.release();
        }
        Dbug.e(tag, "activityLife === onDestroy ===");
        cancelTimer();
        super.onDestroy();
    }

    /**
     * Dispatches by comparing the clicked view with the fields. The slide-menu check stands apart
     * from the else-if chain below it, but no other branch matches that view.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (v == imgBtnSlideMenu) {
                if (mIsRecording) {
                    showToastShort(R.string.it_is_recording);
                } else {
                    EventBus.getDefault().post(new Events.NavigationViewShow(true));
                }
            }
            // Only requests the other orientation; the view changes are applied by
            // onConfigurationChanged.
            if (v ==imgbtnVideoZoom || v == imgbtnLandBack) {
                if (checkIsConnectDvWifi()) {
                    return;
                }
                if (mIsVertical) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            else if (v == imgbtnScreenshot || v== imgbtnLandTakePhoto) {
                if (checkIsConnectDvWifi()) {
                    return;
                }
                // Order of checks: recording blocks photos; without a device card the photo comes
                // from the stream on the phone; otherwise the device takes it in photo mode or is
                // first switched to photo mode.
                if (mIsRecording) {
                    showToastShort(R.string.it_is_recording);
                } else if (!mApplication.isSdcardState()) {
                    // A new phone-side capture starts only when none is pending and
                    // BufChangeHex.isFastDoubleClick(1000) returns true; when it returns false the
                    // user sees the wait toast.
                    if (noCardTaking == false) {
                        if (BufChangeHex.isFastDoubleClick(1000)) {
                            startNoCardTaking();
                        } else {
                            showToastShort(getString(R.string.please_wait));
                        }
                    } else {
                        showToastShort(getString(R.string.taking_photo));
                    }
                } else {
                    // In photo mode the "0013" command goes out once and isTaking blocks repeats
                    // until the reply. In video mode the tap only asks for photo mode; a second
                    // tap after the device switches takes the photo.
                    if (mItemSelectedPosition == PHOTO_MODE) {
                        if (!isTaking) {
                            isTaking = true;
                            mCommandHub.sendCommand("1", "0013", "1");
                        } else {
                            showToastShort(getResources().getString(R.string.please_wait));
                        }
                        Dbug.d(tag, "-----------mTimerCount:"+mTimerCount);
                    } else {
                        handler.removeMessages(MSG_CHANGE_MODE);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_MODE, "1"), MSG_DELAY);
                    }
                }

            }
            else if (v == mImgBtnTakeVideo || v == imgbtnLandTakeVideo) {
                if (checkIsConnectDvWifi()) {
                    return;
                }
                Dbug.e(tag, "checkIsConnectDvWifi");
                // A click that AppUtil.isFastClick() reports as too quick is dropped without
                // feedback.
                if (AppUtil.isFastClick()) {
                    return;
                }
                if (!mApplication.isSdcardState()) {
                    if (noCardRecording) {
                        Dbug.e(tag, "!mApplication.isSdcardState()  stopNoCardRecording()");
                        stopNoCardRecording();
                    } else {
                        Dbug.e(tag, "!mApplication.isSdcardState()  startNoCardRecording()");
                        showToastLong(getString(R.string.sdcard_offline));
                        String cmdLoopVideo = CommandManager.getInstance().getDeviceStatus(PtpConstant.CMD_LOOP_VIDEO);
                        HLog.d(tag, "cmdLoopVideo " + cmdLoopVideo);
                        // Segment length comes from the cached loop setting: "0" gives 1800 s, "1"
                        // 60, "2" 120, "3" 180, "4" 300, "10" 600, and any other value, including
                        // no cached value, 180.
                        int intervalTime = 3 * 60; //three minutes
                        if ("0".equals(cmdLoopVideo)) {
                            intervalTime = 30 * 60;
                        } else if ("1".equals(cmdLoopVideo)) {
                            intervalTime = 1 * 60;
                        } else if ("2".equals(cmdLoopVideo)) {
                            intervalTime = 2 * 60;
                        } else if ("3".equals(cmdLoopVideo)) {
                            intervalTime = 3 * 60;
                        } else if ("4".equals(cmdLoopVideo)) {
                            intervalTime = 5 * 60;
                        } else if ("10".equals(cmdLoopVideo)) {
                            intervalTime = 10 * 60;
                        } else {
                            intervalTime = 3 * 60;
                        }
                        if (intervalTime != 0) {
                            // The streamer is configured before recording starts, with the last
                            // stream frame rate and size reported by "0050".
                            initAVIStreamer(frameRate, videoWidth, videoHeight, intervalTime);
                            startNoCardRecording();
                        }
                    }
                } else {
                    Dbug.e(tag, "mApplication.isSdcardState");
                    // In video mode the toggle is delayed by MSG_DELAY; MSG_TAKING_VIDEO then
                    // reads the cached "0027" status to choose between start and stop.
                    if (mItemSelectedPosition == VIDEO_MODE) {
                        handler.removeMessages(MSG_TAKING_VIDEO);
                        handler.sendEmptyMessageDelayed(MSG_TAKING_VIDEO, MSG_DELAY);
                        // firstTakeVideo false lets a later "0" recording status hide the
                        // recording UI.
                        firstTakeVideo = false;
                        Dbug.e(tag, "sendEmptyMessageDelayed(MSG_TAKING_VIDEO, MSG_DELAY)");
                    } else {
                        handler.removeMessages(MSG_CHANGE_MODE);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_MODE, "0"), MSG_DELAY);
                        Dbug.e(tag, "handler.removeMessages(MSG_CHANGE_MODE)");
                        // After a mode switch, firstTakeVideo stays true so the first "0" status
                        // does not reset the UI before the user starts recording.
                        firstTakeVideo = true;
                    }
                }

            }
            else if (v == mImgbtnSetVoice) {
                if(checkIsConnectDvWifi()){
                    return;
                }
                HLog.d(tag, "mImgbtnSetVoice muteMode " + muteMode + ",voiceState " + voiceState);
                // muteMode and voiceState always flip together and stay opposite; voiceState gates
                // both the shutter sound and the stream audio written to the surface.
                if (muteMode) {
                    muteMode = false;
                    voiceState = true;
                    mImgbtnSetVoice.setBackgroundResource(R.drawable.video_voice_selector);
                    tvVoiceState.setText(getResources().getString(R.string.btn_voice));
                    tvVoiceState.setTextColor(getResources().getColor(R.color.btn_funtion_textcolor_selector));
                } else {
                    muteMode = true;
                    voiceState = false;
                    mImgbtnSetVoice.setBackgroundResource(R.drawable.btn_voice_close_selector);
                    tvVoiceState.setText(getResources().getString(R.string.btn_close_voice));
                    tvVoiceState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                }
            }
            else if (v == imgBtnGallery) { //进入回放
                // Device browsing needs online mode, the device's wifi and a known device UUID; it
                // closes the stream and posts enterBrowseFile. Otherwise the browser opens on
                // local files and the app switches to offline mode.
                if(mIsRecording){
                    showToastShort(R.string.it_is_recording);
                }
                else if(!mApplication.getIsOffLineMode()
                        &&AppUtil.checkIfSelfieDvWifi(getActivity(),false)
                        && !TextUtils.isEmpty(MainApplication.getApplication().getDeviceUUID())){
                    Dbug.e(tag,"click imgBtnGallery  tryToStop()");
                    tryToStop();
                    handler.post(enterBrowseFile);
                    Dbug.i(tag, " mBrowseButton isClick OK! isSdcardState : " + mApplication.isSdcardState());
                }else{
                    Intent intent = new Intent(getActivity(), BrowseFileActivity.class);
                    startActivity(intent);
                    mApplication.setIsOffLineMode(true);
                }
            }
            else if (v == imgbtnSettingMore) {  //点击更多
                if(checkIsConnectDvWifi()){
                    return ;
                }
                // Blocked while recording or taking a photo, with the toast coming from
                // checkIfRecordingOrTakingPhoto.
                if (checkIfRecordingOrTakingPhoto()) return;
                requestLanguage();
                mSettingsDialog = new SettingsDialog();
                Bundle bundle = mSettingsDialog.getArguments();
                if (bundle != null) {
                    bundle = mSettingsDialog.getArguments();
                } else {
                    bundle = new Bundle();
                }
                // The category string is passed as the "mode_category" argument; the top-right
                // button passes "settings_mode" instead. onDismissListener clears mSettingsDialog
                // when either dialog closes.
                bundle.putString("mode_category", "video_mode");
                mSettingsDialog.setArguments(bundle);
                mSettingsDialog.show(getActivity().getFragmentManager(), "VideoSettingsDialog");
                mSettingsDialog.setOnDismissListener(onDismissListener);
            }
            else if (v == imgBtnRightTop) {
                // On Android M and later, permissions are checked first and the click stops until
                // all have been granted.
                if (AppUtil.checkSdkVersionIsAndroidM()) {
                    checkPermission();
                    if (!hasRequestAllPermissions()) {
                        return;
                    }
                }
                if (checkIsConnectDvWifi()) return;
                if (mIsRecording) {
                    showToastShort(R.string.it_is_recording);
                    return;
                }
                requestLanguage();
                mSettingsDialog = new SettingsDialog();
                Bundle bundle = mSettingsDialog.getArguments();
                if (bundle != null) {
                    bundle = mSettingsDialog.getArguments();
                } else {
                    bundle = new Bundle();
                }
                bundle.putString("mode_category", "settings_mode");
                mSettingsDialog.setOnDismissListener(onDismissListener);
                mSettingsDialog.setArguments(bundle);
                mSettingsDialog.show(getActivity().getFragmentManager(), "SettingsDialog");
            }
            else if (v == imgBtnShutdownCamera) {
                if(checkIsConnectDvWifi()){
                    return ;
                }
                if (mIsRecording) {
                    showToastShort(R.string.it_is_recording);
                } else  {
                    // Shows a confirmation dialog only; the shutdown command itself is sent by
                    // onEventMainThread(Events.PoweroffCamera) when its right button is reported
                    // as clicked.
                    NotificationDialog mNotificationDialog = NotificationDialog.newInstance(R.string.dialog_tip, R.string.tips_shotdown_camera, R.string.cancel, R.string.confirm, PtpConstant.SHUTDOWN_CAMERA);
                    mNotificationDialog.show(getChildFragmentManager(), null);
                }
            }
            else if (v == btnRtsPlaySize) { //分辨率 VGA HIGH
                if(checkIsConnectDvWifi()){
                    return ;
                }
                if (checkIfRecordingOrTakingPhoto()) return;
                // Cycles 0, 1, 0; after onDestroy has set -1, the next tap gives 0.
                ++mSelectSizePosition;
                if (mSelectSizePosition > 1) {
                    mSelectSizePosition = 0;
                }
                // VGA  HIGH
                if (mSelectSizePosition == 0) {
                    btnRtsPlaySize.setText(getString(R.string.clarity_vga));
                } else if (mSelectSizePosition == 1) {
                    btnRtsPlaySize.setText(getString(R.string.clarity_high));
                }
                // Only marks the choice and closes the stream; the "0051" success reply reopens it
                // with the new size. If no stream is playing, tryToStop sends nothing and the
                // choice waits for the next close reply.
                isSelectRTSLevel = true;
                Dbug.e(tag, "click btnRtsPlaySize tryToStop()");
                tryToStop();
            }
            else if (v == btnVideoPlayQuality) {  //视频等级 流畅 标清 高清
                if(checkIsConnectDvWifi()){
                    return ;
                }
                if (checkIfRecordingOrTakingPhoto()) return;
                // Cycles 0, 1, 2, 0, and is applied through the same close and reopen round trip
                // as the size button.
                ++mStreamSelectLevel;
                if (mStreamSelectLevel > 2) {
                    mStreamSelectLevel = 0;
                }
                if (mStreamSelectLevel == 0) {
                    btnVideoPlayQuality.setText(getString(R.string.rts_mode_fluency));
                } else if (mStreamSelectLevel == 1) {
                    btnVideoPlayQuality.setText(getString(R.string.rts_mode_sd));
                } else if (mStreamSelectLevel == 2) {
                    btnVideoPlayQuality.setText(getString(R.string.rts_mode_hd));
                }
                isSelectRTSLevel = true;
                Dbug.e(tag, "click btnVideoPlayQuality tryToStop()");
                tryToStop();
            }
            else if (v == btnLightBalance || v == llLightBalance) {
                if(checkIsConnectDvWifi()){
                    return ;
                }
                if (checkIfRecordingOrTakingPhoto()) return;
                requestLanguage();
                Dbug.e(tag, "mPhotoBalanceButton is clicked! balanceCommonCmd : "
                        + balanceCommonCmd + " balanceIndex : " + balanceIndex);
                // When the command id or the current index is not yet known, this tap only
                // requests "1003"; its generic reply fills both, so the next tap opens the menu.
                if (TextUtils.isEmpty(balanceCommonCmd) || TextUtils.isEmpty(balanceIndex)) {
                    HLog.d(tag, "requestStatus CMD_WHITE_BALANCE 1");
                    mCommandHub.requestStatus("1", "1003");
                } else {
                    showPopupMenu(llLightBalance, "settings_mode", balanceCommonCmd, balanceIndex);
                }
            }
            else if (v == tvGotoSysWifiSetting) {
                // The result comes back through the activity with
                // MainFunctionActivity.REQ_SETTING_CODE, not through this fragment's request
                // codes.
                getActivity().startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), MainFunctionActivity.REQ_SETTING_CODE);
            }
            else if (v == btnReadHelp) {
                // Android M and later get their own help text.
                int resId = R.string.tips_cannot_search_wifiitem;
                if(AppUtil.checkSdkVersionIsAndroidM()){
                    resId = R.string.tips_cannot_search_wifiitem_androidm;
                }
                NotificationDialog mNotificationDialog = NotificationDialog.newInstance(R.string.dialog_tip, resId, -1, R.string.confirm, "read_help_dialog");
                mNotificationDialog.show(getChildFragmentManager(), null);
            }
            else if (v == ibVideoOverturn) {
                if(checkIsConnectDvWifi()){
                    return ;
                }
                if (checkIfRecordingOrTakingPhoto()) return;
                // Sends the new value at once; a tap while recording or taking a photo is refused
                // first, so the flag is not flipped then.
                mVideoOverTurn = !mVideoOverTurn;
                int args_video_over_turn;
                if(mVideoOverTurn) {
                    args_video_over_turn = 1;
                    CommandHub.getInstance().sendCommand("1", PtpConstant.CMD_SETTING_VIDEO_OVERTURN, args_video_over_turn + "");
                }
                else {
                    args_video_over_turn = 0;
                    CommandHub.getInstance().sendCommand("1", PtpConstant.CMD_SETTING_VIDEO_OVERTURN, args_video_over_turn + "");
                }
            }
        }
    };

    /**
     * Delay in milliseconds for click and event work posted to handler. Each poster removes
     * pending messages of the same kind first, so taps within 100 ms collapse into one.
     */
    private static final int MSG_DELAY = 100;
    private static final int MSG_DELAY_AUTO_HIDE = 5000;
    private static final int MSG_CHANGE_MODE = 0x0100;
    private static final int MSG_TAKING_VIDEO = 0x0102;
    private static final int MSG_REQUEST_BATTERY_STATE = 0x0103;
    private static final int MSG_AUTO_HIDE_BAR = 0x0104;
    private static final int MSG_UPDATE_SCREEN_SHOT = 0x0105;
    private static final int MSG_TAKING_VIDEO_TASK = 0x0106;
    private static final int MSG_VIDEO_TAKE_COMPLETE = 0x0107;
    private static final int MSG_UPDATE_VIDEO_SHOT = 0x0108;

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment; it
     * carries the delayed click work, the battery poll, the recording ticker and the thumbnail
     * updates.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_MODE:
                    // The obj holds the target mode: "0" sends video mode, "1" photo mode, and an
                    // empty value is logged; any other string sends nothing.
                    String deviceMode = (String) msg.obj;
                    String modeValue = deviceMode;
                    if (TextUtils.isEmpty(modeValue)) {
                        modeValue = "-403";
                    }
                    int result = -1;
                    switch (modeValue) {
                        case "0":
                            result = 0;
                            break;
                        case "1":
                            result = 1;
                            break;
                        case "-403":
                            result = 2;
                            break;
                    }
                    switch (result) {
                        case 0:
                            HLog.d(tag, "sendCommand CMD_DEVICE_MODE : ARGS_VIDEO_MODE");
                            mCommandHub.sendCommand("1", "0001", "0");
                            break;
                        case 1:
                            HLog.d(tag, "sendCommand CMD_DEVICE_MODE : ARGS_PHOTO_MODE");
                            mCommandHub.sendCommand("1", "0001", "1");
                            break;
                        case 2:
                            Dbug.e(tag, "message.obj:error=" + deviceMode);
                            break;
                    }
                    break;
                case MSG_AUTO_HIDE_BAR:
                    hideOverlay();
                    break;
                // Battery is polled only while the stream voice is open; the reply updates the
                // icons in mReceiver.
                case MSG_REQUEST_BATTERY_STATE:
                    if (mCommandHub != null) {
                        if (isRTSVoiceOpen) {
                            mCommandHub.requestStatus("1", "0012");
                        }
                    }
                    break;
                case MSG_TAKING_VIDEO:
                    // Reads the cached recording status: "0" sends the start command "0014", "1"
                    // sends the stop command "0015", nothing cached shows an error toast, and
                    // other values are ignored. The UI changes only when the device's reply
                    // arrives.
                    String takingVideoState = mCommandManager.getDeviceStatus("0027");
                    Dbug.e(tag, "MSG_TAKING_VIDEO state:" + takingVideoState);
                    if (TextUtils.isEmpty(takingVideoState)) {
                        takingVideoState = "-403";
                    }
                    switch (takingVideoState) {
                        case "0":
                            mCommandHub.sendCommand("1", "0014", "1");
                            Dbug.e(tag, "sendCommand ARGS_START_RECORD");
                            break;
                        case "1":
                            mCommandHub.sendCommand("1", "0015", "1");
                            Dbug.e(tag, "sendCommand ARGS_STOP_RECORD");
                            break;
                        case "-403":
                            showToastShort(getResources().getString(R.string.operation_error));
                            break;
                    }
                    break;
                case MSG_UPDATE_SCREEN_SHOT:
                    String photoPath = (String) msg.obj;
                    // The saved file is loaded into both the banner thumbnail and the gallery
                    // button.
                    ImageLoaderUtil.withCustomOptions(FILE_PREFIX + photoPath, ivVideoTakeComplete, displayOptions);
                    ImageLoaderUtil.withCustomOptions(FILE_PREFIX + photoPath, imgBtnGallery, displayOptions);
                    takePhotoComplete();
                    break;
                case MSG_UPDATE_VIDEO_SHOT:
                    String videoPhotoPath = (String) msg.obj;
                    ImageLoaderUtil.withCustomOptions(FILE_PREFIX + videoPhotoPath, ivVideoTakeComplete, displayOptions);
                    ImageLoaderUtil.withCustomOptions(FILE_PREFIX + videoPhotoPath, imgBtnGallery, displayOptions);
                    break;
                case MSG_TAKING_VIDEO_TASK:
                    // The text updates only for values above 0, so the reset to 0 in
                    // hideRecordingUI never shows "0".
                    if (mTakingVideoSec > 0) {
                        tvTakeVideoTime.setText(AppUtil.secToTime(mTakingVideoSec));
                    }
                    break;
                case MSG_VIDEO_TAKE_COMPLETE:
                    if (rlVideoAlreadySaved != null && rlVideoAlreadySaved.getVisibility() == View.VISIBLE) {
                        rlVideoAlreadySaved.setVisibility(View.GONE);
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for this
            // plain Handler.
            return false;
        }
    });
    /**
     * The battery poll reschedules itself every 60 000 ms before sending
     * MSG_REQUEST_BATTERY_STATE. onDestroy nulls the field, which is what stops the next reschedule.
     */
    private Runnable asyncBatteryStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler != null && asyncBatteryStateRunnable != null) {
                handler.postDelayed(asyncBatteryStateRunnable, 60 * 1000);
                handler.sendMessage(handler.obtainMessage(MSG_REQUEST_BATTERY_STATE));
            }
        }
    };
    /**
     * One-second ticker for the recording time; showRecordingUI posts it with no delay, so the
     * first run shows one second at once. onDestroy nulls it to stop it rescheduling.
     */
    private Runnable takeVideoRecordingTime = new Runnable() {
        @Override
        public void run() {
            if (handler != null && takeVideoRecordingTime != null) {
                handler.postDelayed(takeVideoRecordingTime, 1000);
                mTakingVideoSec++;
                handler.sendMessage(handler.obtainMessage(MSG_TAKING_VIDEO_TASK));
            }

        }
    };

    /**
     * Memory-only caching with RGB_565, two bytes per pixel, and EXACTLY scaling for the
     * thumbnails.
     */
    private void initDisplayImageOption() {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Shows the device-reported quality and size on the buttons and, when no stream is playing and
     * no open is outstanding, sends the open command for them.
     */
    private void updateDefinition(int position, int sizePos) {
        if(getActivity() != null){
            // A negative position, such as the initial currentDefinition -1, leaves labels and
            // stream alone; a negative size falls back to VGA.
            if (position < 0) return;
            if (sizePos < 0) {
                sizePos = 0;
            }
            if (position != mStreamSelectLevel) {
                mStreamSelectLevel = position;
            }
            Dbug.i(tag, "updateDefinition setSelection = " + position
                    + " size mode position : " + sizePos + " mStreamSelectLevel : " + mStreamSelectLevel);
            switch (position) {
                case 0:
                    btnVideoPlayQuality.setText(R.string.rts_mode_fluency);
                    tvLandVideoQuality.setText(R.string.rts_mode_fluency);
                    break;
                case 1:
                    btnVideoPlayQuality.setText(R.string.rts_mode_sd);
                    tvLandVideoQuality.setText(R.string.rts_mode_sd);
                    break;
                case 2:
                    btnVideoPlayQuality.setText(R.string.rts_mode_hd);
                    tvLandVideoQuality.setText(R.string.rts_mode_hd);
                    break;
            }
            // Size positions other than 0 or 1 send "0" but leave the size button's label
            // unchanged.
            String size_mode = "0";
            switch (sizePos) {
                case 0:
                    size_mode = "0";
                    btnRtsPlaySize.setText(getString(R.string.clarity_vga));
                    break;
                case 1:
                    size_mode = "1";
                    btnRtsPlaySize.setText(getString(R.string.clarity_high));
                    break;
            }
            // Position 0 sends "1", 1 sends "5" and any other value "9"; position 2 with size 1
            // sends "0050", "9", "1". With a stream already playing, this call only refreshes the
            // labels.
            if (!mAVPlayer.isFrontStreamPlaying()) {
                if (!isCmdSend) {
                    isCmdSend = true;
                    HLog.d(tag, "CameraPlayFragment sendCommand CMD_RT_STREAM_OPEN");
                    mCommandHub.sendCommand("1", "0050", position == 0 ? "1" : position == 1 ? "5" : "9", size_mode);
                }
            }
        }
    }

    /**
     * Returns 0 for an empty name or a detached fragment, as getIdentifier also does for an
     * unknown name.
     */
    private int getResource(String imageName) {
        if (TextUtils.isEmpty(imageName) || getActivity() == null) {
            return 0;
        }
        return getActivity().getResources().getIdentifier(imageName, "mipmap", getActivity().getPackageName());
    }

    /**
     * Change the interface message according to the indication of the device
     *
     * @param mode ctp status
     */
    private void changeText(String mode) {
        int result = -1;
        // Any open settings dialog is dismissed first, since the mode it was opened for may no
        // longer apply.
        if (mSettingsDialog != null && mSettingsDialog.isShowing()) {
            mSettingsDialog.dismiss();
        }
        // "-1" and empty modes are dropped before currentMode is touched, so the last valid mode
        // stays recorded.
        if (TextUtils.isEmpty(mode) || "-1".equals(mode)) {
            Dbug.e(tag, "changeText mode is null!");
            return;
        }
        currentMode = mode;
        switch (mode) {
            case "0":
                mItemSelectedPosition = Integer.parseInt(mode);
                isOnLeft = true;
                // "0024" and the video quality are requested only when nothing is cached; their
                // replies only store values and change no view here.
                String valueStr0 = mCommandManager.getDeviceStatus("0024");
                if (TextUtils.isEmpty(valueStr0)) {
                    mCommandHub.requestStatus("1", "0024");
                }
                String videoSizeValue = mCommandManager.getDeviceStatus(PtpConstant.CMD_VIDEO_QUALITY);
                if (TextUtils.isEmpty(videoSizeValue)) {
                    mCommandHub.requestStatus("1", PtpConstant.CMD_VIDEO_QUALITY);
                }
                //白平衡
                String whiteBalanceValue = mCommandManager.getDeviceStatus("1003");
                if (TextUtils.isEmpty(whiteBalanceValue)) {
                    whiteBalanceValue = "-403";
                }
                // whiteBalanceIndex starts at 3, so "3" keeps the tungsten label; unknown values
                // become -1 and change nothing.
                int whiteBalanceIndex = 3;
                switch (whiteBalanceValue) {
                    case "0":
                        whiteBalanceIndex = 0;
                        break;
                    case "1":
                        whiteBalanceIndex = 1;
                        break;
                    case "2":
                        whiteBalanceIndex = 2;
                        break;
                    case "3":
                        break;
                    case "4":
                        whiteBalanceIndex = 4;
                        break;
                    case "-403":
                        whiteBalanceIndex = 5;
                        break;
                    default:
                        whiteBalanceIndex = -1;
                        break;
                }
                switch (whiteBalanceIndex) {
                    case 0:
                        btnLightBalance.setText(getString(R.string.white_balance_auto));
                        imgViewLightBalance.setImageResource(R.mipmap.ic_auto);
                        break;
                    case 1:
                        btnLightBalance.setText(getString(R.string.white_balance_sunlight));
                        imgViewLightBalance.setImageResource(R.mipmap.ic_balance_sunlight);
                        break;
                    case 2:
                        btnLightBalance.setText(getString(R.string.white_balance_cloudy));
                        imgViewLightBalance.setImageResource(R.mipmap.ic_balance_cloudy);
                        break;
                    case 3:
                        btnLightBalance.setText(getString(R.string.white_balance_tungsten));
                        imgViewLightBalance.setImageResource(R.mipmap.ic_balance_tungsten);
                        break;
                    case 4:
                        btnLightBalance.setText(getString(R.string.white_balance_fluorescent));
                        imgViewLightBalance.setImageResource(R.mipmap.ic_balance_fluorescent);
                        break;
                    case 5:
                        HLog.d(tag, "requestStatus CMD_WHITE_BALANCE 2");
                        mCommandHub.requestStatus("1", "1003");
                        break;
                }
                // Recording status
                String value = mCommandManager.getDeviceStatus("0027");
                if (TextUtils.isEmpty(value)) {
                    value = "-403";
                }
                switch (value) {
                    case "0":
                        result = 0;
                        break;
                    case "1":
                        result = 1;
                        break;
                    case "-403":
                        result = 2;
                        break;
                }
                // Recording "1" turns on the recording UI; "0" turns it off only after a
                // take-video tap has cleared firstTakeVideo; nothing cached requests "0027" again.
                switch (result) {
                    case 0:
                        if (!firstTakeVideo) {
                            hideRecordingUI(false);
                            Dbug.e(tag, "hideRecordingUI() 3");
                        }
                        break;
                    case 1:
                        showRecordingUI();
                        Dbug.e(tag, "showRecordingUI() 4");
                        break;
                    case 2:
                        mCommandHub.requestStatus("1", "0027");
                        break;
                }
                break;
            case "1":// 拍照模式界面
                // Entering photo mode clears isTaking, so a photo command whose reply never
                // arrived no longer blocks new ones.
                mItemSelectedPosition = Integer.parseInt(mode);
                isOnLeft = false;
                isTaking = false;
                //接收自拍信息
                String selfieMsg = mCommandManager.getDeviceStatus(PtpConstant.CMD_SELFIE);
                int timerOpen = -1;
                if (TextUtils.isEmpty(selfieMsg)) {
                    selfieMsg = "-403";
                }
                switch (selfieMsg) {
                    case "0":
                        timerOpen = 0;
                        break;
                    case "1":
                        timerOpen = 1;
                        break;
                    case "2":
                        timerOpen = 2;
                        break;
                    case "-403":
                        timerOpen = 3;
                        break;
                }
                // The cached self-timer value becomes seconds stored on the application: "0" gives
                // 0, "1" gives 2 and "2" gives 10; the generic CMD_SELFIE reply applies the same
                // mapping.
                switch (timerOpen) {
                    case 0:
                        mApplication.setTimerPicture(0);
                        break;
                    case 1:
                        mApplication.setTimerPicture(2);
                        break;
                    case 2:
                        mApplication.setTimerPicture(10);
                        break;
                    case 3:
                        HLog.d(tag, "requestStatus CMD_TIMER_PICTURE");
                        mCommandHub.requestStatus("1", PtpConstant.CMD_SELFIE);
                        break;
                }
                //照片大小(分辨率)
                String photoSizeValue = mCommandManager.getDeviceStatus("1000");
                if (TextUtils.isEmpty(photoSizeValue)) {
                    HLog.d(tag, "requestStatus CMD_PHOTO_SIZE");
                    mCommandHub.requestStatus("1", "1000");
                }
                String balanceValue = mCommandManager.getDeviceStatus("1003");
                if (TextUtils.isEmpty(balanceValue)) {
                    HLog.d(tag, "requestStatus CMD_WHITE_BALANCE 3");
                    mCommandHub.requestStatus("1", "1003");
                }
                String continuousShootingValue = mCommandManager.getDeviceStatus(PtpConstant.CMD_LOOP_SELFIE);
                if (TextUtils.isEmpty(continuousShootingValue)) {
                    HLog.d(tag, "requestStatus CMD_CONTINUOUS_SHOOTING");
                    mCommandHub.requestStatus("1", PtpConstant.CMD_LOOP_SELFIE);
                }
                HLog.d(tag, "requestStatus CMD_PHOTO_STATE");
                // "0009" is requested every time photo mode is shown, cached or not.
                CommandHub.getInstance().requestStatus("1", "0009");
                break;
            case "2":
                break;

        }
    }

    /**
     * Shows the view and fades it from 1 to 0 over 500 ms, then back, repeating without end until
     * stopFlick clears the animation.
     */
    private void startFlick(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Animation gone = new AlphaAnimation(1, 0);
            gone.setDuration(500);
            gone.setInterpolator(new LinearInterpolator());
            gone.setRepeatCount(Animation.INFINITE);
            gone.setRepeatMode(Animation.REVERSE);
            view.startAnimation(gone);
        }
    }

    private void stopFlick(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            view.clearAnimation();
        }
    }

    /**
     * Starts the ticker, switches both record buttons to their running look, shows the time and
     * blinks the record flag; the flag mIsRecording is set last.
     */
    private void showRecordingUI() {
        if(handler != null && takeVideoRecordingTime != null){
            // Removing before posting keeps a single ticker chain even when this is called
            // repeatedly while already recording.
            handler.removeCallbacks(takeVideoRecordingTime);
            handler.postDelayed(takeVideoRecordingTime, 0);
        }
        mImgBtnTakeVideo.setBackgroundResource(R.drawable.btn_take_video_runing_selector);
        tvTakeVideo.setTextColor(getResources().getColor(R.color.text_dark_red));
        imgbtnLandTakeVideo.setBackgroundResource(R.mipmap.btn_land_takevideo_doing);
        tvTakeVideoTime.setVisibility(View.VISIBLE);
        startFlick(mRecordFlag);
        mIsRecording = true;
    }

    /**
     * Stops the ticker, resets the time and restores the idle look; when isFrompress is true it
     * also shows the saved banner for 2000 ms and tells the surface a recording finished.
     */
    private void hideRecordingUI(boolean isFrompress) {
        if(handler != null && takeVideoRecordingTime != null){
            handler.removeCallbacks(takeVideoRecordingTime);
        }
        mTakingVideoSec = 0;
        tvTakeVideoTime.setVisibility(View.GONE);
        // Restores the landscape top bar only if it is INVISIBLE; a bar hidden as GONE by
        // hideOverlay stays hidden.
        if(!mIsVertical && rlVideoLandModeTop != null && rlVideoLandModeTop.getVisibility() == View.INVISIBLE){
            rlVideoLandModeTop.setVisibility(View.VISIBLE);
        }
        imgbtnLandTakePhoto.setVisibility(View.VISIBLE);
        imgbtnLandTakeVideo.setBackgroundResource(R.drawable.btn_land_takevideo_selector);
        mImgBtnTakeVideo.setBackgroundResource(R.drawable.video_takevideo_selector);
        tvTakeVideo.setTextColor(getResources().getColor(R.color.btn_funtion_textcolor_selector));
        stopFlick(mRecordFlag);
        mIsRecording = false;
        if (isFrompress) {
            rlVideoAlreadySaved.setVisibility(View.VISIBLE);
            tvVideoTakeComplete.setText(getString(R.string.video_already_saved));
            mSurfaceView.setTakeVideoComplete(true);
            mSurfaceView.setScreenShot(true);
            handler.removeMessages(MSG_VIDEO_TAKE_COMPLETE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_VIDEO_TAKE_COMPLETE, getString(R.string.video_already_saved)), 2000);
        }
    }

    /**
     * The zoom state is raised only while isCmdExist is set.
     */
    private void showDigitalZoomUI() {
        if (isCmdExist) {
            isZoomShowing = true;
        }
    }

    private void hideDigitalZoomUI() {
        isZoomShowing = false;
    }

    /**
     * Sends both language commands once per fragment instance; mFirstSetLanguage is never set back
     * to true.
     */
    private void requestLanguage() {
        if (mFirstSetLanguage) {
            mFirstSetLanguage = false;
            HLog.d(tag, "sendCommand CMD_SETTING_LANGUAGE CMD_DEVICE_LANGUAGE");
            mCommandHub.sendCommand("1", PtpConstant.CMD_SETTING_LANGUAGE, "0");
            mCommandHub.sendCommand("1", "0037", "0");
        }
    }

    /**
     * mShowing becomes true even when the overlay was already visible; the three views are shown
     * only when the top bar was GONE.
     */
    private void showOverlayTimeout() {
        mShowing = true;
        if(rlVideoLandModeTop != null && rlVideoLandModeTop.getVisibility() == View.GONE){
            rlVideoLandModeTop.setVisibility(View.VISIBLE);
            llLandTakevideoPhoto.setVisibility(View.VISIBLE);
            ibVideoOverturn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mirror of showOverlayTimeout: mShowing becomes false, and the views are hidden only when
     * the top bar is VISIBLE.
     */
    private void hideOverlay() {
        mShowing = false;
        if(rlVideoLandModeTop != null && rlVideoLandModeTop.getVisibility() == View.VISIBLE){
            rlVideoLandModeTop.setVisibility(View.GONE);
            llLandTakevideoPhoto.setVisibility(View.GONE);
            ibVideoOverturn.setVisibility(View.GONE);
        }
    }

    /**
     * Posted after onVideo saves a no-card photo; the thumbnail update runs MSG_DELAY later, and a
     * newer shot replaces a pending one.
     */
    @Subscribe
    public void onEventMainThread(Events.ScreenShotFile screenShotFile) {
        if (screenShotFile != null) {
            File screenFile = screenShotFile.getScreenShotFile();
            handler.removeMessages(MSG_UPDATE_SCREEN_SHOT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_SCREEN_SHOT, screenFile.getAbsolutePath()), MSG_DELAY);
        }
    }

    /**
     * Same flow for a finished video's thumbnail, without the saved banner that photos get.
     */
    @Subscribe
    public void onEventMainThread(Events.TakeVideoComplete takeVideoComplete) {
        if (takeVideoComplete != null) {
            File videoFile = takeVideoComplete.getTakeVideoFile();
            handler.removeMessages(MSG_UPDATE_VIDEO_SHOT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_VIDEO_SHOT, videoFile.getAbsolutePath()), MSG_DELAY);
        }
    }

    /**
     * Back in portrait is passed on as an event; back in landscape only returns to portrait.
     */
    @Subscribe
    public void onEventMainThread(Events.VideoPlayOnBackPressed backPressed) {
        if (backPressed != null) {
            if (mIsVertical) {
                EventBus.getDefault().post(new Events.CameraPlayBackPressMessage(true));
            }
            else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Only the dialog's right button sends "0036"; the posted DeviceWifiDisabled event is handled
     * by the next subscriber in this class.
     */
    @Subscribe
    public void onEventMainThread(Events.PoweroffCamera btnClick) {
        if (btnClick != null) {
            if(btnClick.getRightBtnClick()){
                mCommandHub.sendCommand("1", "0036", "1");
                showToastLong(R.string.already_shotdown_camera);
                EventBus.getDefault().post(new Events.DeviceWifiDisabled(true));
            }
        }
    }

    /**
     * Treats the device as gone: ends the recording look, marks recording as stopped in the cache,
     * switches to offline mode and shows the no-connection tips.
     */
    @Subscribe
    public void onEventMainThread(Events.DeviceWifiDisabled deviceWifiDisabled) {
        if (deviceWifiDisabled != null) {
            if(deviceWifiDisabled.getWifiDisable()){
                hideRecordingUI(false);
                Dbug.e(tag,"hideRecordingUI() 5");
                // Writing "0" into the cache means a later MSG_TAKING_VIDEO sends a start rather
                // than a stop.
                mCommandManager.setDeviceStatus("0027","0");
                mApplication.setIsOffLineMode(true);
                showErrorConnectionLayout();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dbug.e(tag,"activityLife requestCode= " + requestCode+", resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is on resultCode: 2000 and 2001 send the "0032" command with "1", and 16061
        // rechecks permissions; requestCode is only logged.
        switch(resultCode){
            case 2000:
            case 2001:
                mCommandHub.sendCommand("1","0032", "1");
                break;
            case 16061:
                checkPermission();
                break;
        }
    }


    /**
     * Runs on the main thread for the actions registered in onStart and dispatches first by
     * action, then by command number.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jieli.stream.player_device_language_changed":
                    initializeTextLanguage();
                    HLog.d(tag, "3 requestStatus CMD_DEVICE_MODE ");
                    CommandHub.getInstance().requestStatus("1", "0001");
                    break;
                case "com.jieli.stream.player_special_data":
                    // The first parameter is read before the command number is checked, so a reply
                    // is assumed to carry at least one parameter.
                    StateInfo mSpecialMsg = (StateInfo) intent.getSerializableExtra("special_state");
                    String paramSpecial = mSpecialMsg.getParam()[0];
                    String cmdNumberSpecial = mSpecialMsg.getCmdNumber();
                    if (TextUtils.isEmpty(cmdNumberSpecial)) {
                        cmdNumberSpecial = "-403";
                    }
                    switch (cmdNumberSpecial) {
                        // A device mode report ends any phone-side recording or capture before the
                        // controls switch to the new mode; "-1" is ignored.
                        case "0001":
                            if(!"-1".equals(paramSpecial)){
                                if (noCardRecording) {
                                    noCardRecording = false;
                                    stopNoCardRecording();
                                }
                                if (noCardTaking) {
                                    noCardTaking = false;
                                }
                                changeText(paramSpecial);
                            }
                            break;
                        // Also makes both battery icons visible again after
                        // showErrorConnectionLayout hid the portrait one.
                        case "0012":
                            if (imgBatteryState != null && imgBatteryState.getVisibility() == View.GONE) {
                                imgBatteryState.setVisibility(View.VISIBLE);
                            }
                            if (imgBatteryStateLand != null && imgBatteryStateLand.getVisibility() == View.GONE) {
                                imgBatteryStateLand.setVisibility(View.VISIBLE);
                            }
                            Dbug.d(tag, "心跳超时次数getHeartbeatTimeout ："+mCommandHub.getHeartbeatTimeout());
                            switch (paramSpecial) {
                                case "0":
                                    imgBatteryState.setImageResource(R.mipmap.ic_battery_0);
                                    imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_0);
                                    break;
                                case "1":
                                    imgBatteryState.setImageResource(R.mipmap.ic_battery_1);
                                    imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_1);
                                    break;
                                case "2":
                                    imgBatteryState.setImageResource(R.mipmap.ic_battery_3);
                                    imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_3);
                                    break;
                                case "3":
                                    imgBatteryState.setImageResource(R.mipmap.ic_battery_full);
                                    imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_full);
                                    break;
                                case "4":
                                    imgBatteryState.setImageResource(R.mipmap.ic_battery_charging);
                                    imgBatteryStateLand.setImageResource(R.mipmap.ic_battery_charging);
                                    break;
                            }
                            Dbug.e(tag, "CMD_BATTERY_STATE " + paramSpecial);
                            break;
                        // Device photo finished: the surface is told to take a screenshot, the
                        // flash and shutter sound play and isTaking is released.
                        case "0013":
                            mSurfaceView.setScreenShot(true);
                            flashScreen();
                            shootSound();
                            isTaking = false;
                            break;
                        // Recording started on the device; any phone-side recording is stopped
                        // first, so the two never run together.
                        case "0014":
                            if ("1".equals(paramSpecial)) {
                                if (noCardRecording) {
                                    noCardRecording = false;
                                    stopNoCardRecording();
                                }
                                showRecordingUI();
                                Dbug.e(tag,"showRecordingUI() 1");
                            }
                            break;
                        // Recording stopped on the device: the stream status is requested again
                        // and the saved banner shows.
                        case "0015":
                            if ("0".equals(paramSpecial)) {
                                HLog.d(tag, "requestStatus CMD_RT_STREAM_OPEN 1");
                                mCommandHub.requestStatus("1", "0050");
                                hideRecordingUI(true);
                                Dbug.e(tag,"hideRecordingUI() 1");
                            }
                            break;
                        case "0024":
                            switch (paramSpecial) {
                                case "0":
                                case "1":
                                case "2":
                                default:
                                    break;
                            }
                            break;
                        // Status "0" ends the recording look only after a take-video tap and only
                        // in video mode; "1" shows it after 300 ms.
                        case "0027":
                            switch (paramSpecial) {
                                case "0":
                                    if(!firstTakeVideo && mItemSelectedPosition == VIDEO_MODE) {
                                        hideRecordingUI(false);
                                        Dbug.e(tag,"hideRecordingUI() 2");
                                    }
                                    break;
                                case "1":
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRecordingUI();
                                            Dbug.e(tag,"showRecordingUI() 2");
                                        }
                                    },300);
                                    break;
                            }
                            break;
                        // A positive countdown is shown one second at a time by timerPicture.
                        case "0028": {
                            int countdown = Integer.parseInt(paramSpecial);
                            if (countdown > 0) {
                                mTimerCount = countdown;
                                mTvCountdown.setVisibility(View.VISIBLE);
                                handler.post(timerPicture);
                            }
                            break;
                        }
                        // The parameter is a count: at or below 0 browsing is refused and
                        // isBrowseMode cleared; above 0 browsing is allowed, a waiting timeline
                        // request opens, and a second positive reply while already browsing sends
                        // "0032", "1".
                        case "0031": {
                            if (getActivity() == null) {
                                Dbug.e(tag, "getActivity() is null");
                                break;
                            }
                            int count = Integer.parseInt(paramSpecial);
                            Dbug.d("BrowseFileActivity", " =CMD_ENTER_BROWSING_MODE= count : " + count);
                            if (count <= 0) {
                                mApplication.setAllowBrowseDev(false);
                                if (isBrowseMode) {
                                    isBrowseMode = false;
                                }
                                break;
                            }
                            if (isTimelineRequest) {
                                isTimelineRequest = false;
                                Intent timelineIntent = new Intent(getActivity(), TimelineActivity.class);
                                startActivityForResult(timelineIntent, TIMELINE_REQUEST_CODE);
                            }
                            mApplication.setAllowBrowseDev(true);
                            if (isBrowseMode) {
                                CommandHub.getInstance().sendCommand("1", "0032", "1");
                            }
                            isBrowseMode = true;
                            break;
                        }
                        // Leaving browse mode clears both the application's browse permission and
                        // isBrowseMode, so onStop closes the stream again.
                        case "0032":
                            Dbug.d(tag, "CMD_EXIT_BROWSING_MODE------------------:");
                            mApplication.setAllowBrowseDev(false);
                            isBrowseMode = false;
                            break;
                        case "-403":
                            Dbug.e(tag, "error:cmdResult= " + cmdNumberSpecial);
                            break;
                        // Zoom report: the same rate twice in a row gives the limit toast and
                        // returns from onReceive; a new rate is stored and shown.
                        case "0056":
                            if (isCmdExist) {
                                isDigitalZoomCmdSend = false;
                                if (TextUtils.isEmpty(lastZoomMultiple)) {
                                    lastZoomMultiple = paramSpecial;
                                } else {
                                    if (lastZoomMultiple.equals(paramSpecial)) {
                                        showToastShort(getString(R.string.max_min_zoom_rate) + lastZoomMultiple);
                                        return;
                                    }
                                    lastZoomMultiple = paramSpecial;
                                }
                                showToastShort(getString(R.string.current_zoom_rate) + lastZoomMultiple);
                            } else {
                                isDigitalZoomCmdSend = false;
                                hideDigitalZoomUI();
                            }
                            break;
                        // Light levels 0 to 16 are accepted; others keep the last value, which is
                        // still passed to the surface.
                        case "0057":
                            if (mSpecialMsg.getParam().length >= 1) {
                                int lightLevel = Integer.parseInt(mSpecialMsg.getParam()[0]);
                                if (lightLevel >= 0 && lightLevel <= 16 && light != lightLevel) {
                                    light = lightLevel;
                                }
                                mSurfaceView.updateLightLevel(light);
                            }
                            break;
                        // Stream-open reply. Parameter 0 is the result, 1 the level "1", "5" or
                        // "9", 2 the play state, 3 to 5 width, height and light, and 6 a value
                        // that sets frameRate. Missing parameters return early, skipping the rest
                        // of the reply.
                        case "0050":
                            if ("0".equals(paramSpecial)) {
                                if (mSpecialMsg.getParam().length <= 1) {
                                    Dbug.e(tag, "param2 not exit");
                                    return;
                                }
                                String param2 = mSpecialMsg.getParam()[1]; //流畅，标清，高清
                                Dbug.i(tag, "CMD_RT_STREAM_OPEN success...................param2=" + param2);
                                if (TextUtils.isEmpty(param2)) {
                                    Dbug.e(tag, "param2 not exit");
                                    return;
                                }
                                closeNoWifiConnectTips();
                                switch (param2) {
                                    case "1":
                                        if (currentDefinition != 0) {
                                            currentDefinition = 0;
                                        }
                                        break;
                                    case "5":
                                        if (currentDefinition != 1) {
                                            currentDefinition = 1;
                                        }
                                        break;
                                    case "9":
                                        if (currentDefinition != 2) {
                                            currentDefinition = 2;
                                        }
                                        break;
                                    default:
                                        Dbug.e(tag, "CMD_RT_STREAM_OPEN fail");
                                        break;
                                }
                                // Attaching the listener here is what lets frames reach
                                // onRTStreamListener again after a "0051" reply detached it.
                                if (mAVPlayer != null) {
                                    mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                    MainApplication.getApplication().setRtStreamOpen(true);
                                }

                                if (mSpecialMsg.getParam().length <= 2) {
                                    Dbug.e(tag, "param3 not exit");
                                    return;
                                }
                                String param3 = mSpecialMsg.getParam()[2]; // 是否打开播放
                                if (TextUtils.isEmpty(param3)) {
                                    Dbug.e(tag, "param3 is empty!");
                                    return;
                                }
                                switch (param3) {
                                    case "0":
                                        Dbug.i(tag, "Close RTS, currentDefinition : " + currentDefinition +
                                                ", sRTSOpening=" + mAVPlayer.isFrontStreamPlaying());
                                        // Play state "0" or "1" both release isCmdSend; "1" also
                                        // ends a pending size or quality change and requests the
                                        // voice status.
                                        isCmdSend = false;
                                        break;
                                    case "1":
                                        closeNoWifiConnectTips();
                                        isCmdSend = false;
                                        isSelectRTSLevel = false;
                                        if (mSurfaceView != null && mSurfaceView.getVisibility() == View.GONE) {
                                            mSurfaceView.setVisibility(View.VISIBLE);
                                        }
                                        setAspectRatio();
                                        HLog.d(tag, "requestStatus CMD_CONTROL_RTS_VOICE 1");
                                        mCommandHub.requestStatus("1", "0054");
                                        break;
                                }

                                // With fewer than six parameters the previous size and light are
                                // kept, and updateDefinition below still runs.
                                if (mSpecialMsg.getParam().length >= 6) {
                                    videoWidth = Integer.parseInt(mSpecialMsg.getParam()[3]);
                                    videoHeight = Integer.parseInt(mSpecialMsg.getParam()[4]);
                                    light = Integer.parseInt(mSpecialMsg.getParam()[5]);
                                    Dbug.e(tag, " isRTSOpening = " + mAVPlayer.isFrontStreamPlaying() + " ,w=" + videoWidth + ", h=" + videoHeight + ", l=" + light);
                                    // While playing, a surface that is GONE is shown; a visible
                                    // one whose size differs from the stream is hidden, resized
                                    // and shown again, as when 640x480 changes to 1280x720.
                                    if (mAVPlayer != null && mAVPlayer.isFrontStreamPlaying()) {
                                        int contrastWidth = mSurfaceView.getContrastCompressWidth();
                                        int contrastHeight = mSurfaceView.getContrastCompressHeight();
                                        mSurfaceView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                        if (mSurfaceView.getVisibility() == View.GONE) {
                                            Dbug.w(tag, " mSurfaceView visible");
                                            mSurfaceView.setVisibility(View.VISIBLE);
                                        } else if (contrastWidth != videoWidth || contrastHeight != videoHeight) {
                                            Dbug.w(tag, " ====mSurfaceView==========");
                                            mSurfaceView.setVisibility(View.GONE);
                                            mSurfaceView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                            mSurfaceView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // Any size other than the two known ones falls back to slot 0.
                                    if (videoWidth == 640 && videoHeight == 480) {
                                        currentSizePosition = 0;
                                    } else if (videoWidth == 1280 && videoHeight == 720) {
                                        currentSizePosition = 1;
                                    } else {  //默认为VGA
                                        currentSizePosition = 0;
                                    }
                                    // frameRate becomes 1,000,000 divided by the seventh
                                    // parameter: 50000 gives 20 and 33333 gives 30; a value at or
                                    // below 0 keeps the previous rate.
                                    if (mSpecialMsg.getParam().length >= 7) {
                                        int time = Integer.parseInt(mSpecialMsg.getParam()[6]);
                                        if (time > 0) {
                                            frameRate = 1000000 / time;
                                        }
                                    }
                                }
                                Dbug.i(tag, "currentDefinition : " + currentDefinition + ", sRTSOpening=" + mAVPlayer.isFrontStreamPlaying()
                                        + " currentSizePosition : " + currentSizePosition);
                                // Runs after the size is known so the size button matches; a
                                // stream that is now playing makes it a label refresh only.
                                updateDefinition(currentDefinition, currentSizePosition);
                            } else {
                                isCmdSend = false;
                            }
                            break;
                        // Stream-close reply. When the close came from the size or quality
                        // buttons, the stream is reopened with the chosen level and size, unless
                        // browsing.
                        case "0051":
                            if ("0".equals(paramSpecial)) {
                                Dbug.i(tag, "ARGS_RT_STREAM_CLOSE_SUCCESS......... mStreamSelectLevel=" + mStreamSelectLevel +" isSelectRTSLevel :"+isSelectRTSLevel+", currentDefinition : "+currentDefinition);
                                if(isSelectRTSLevel) {
                                    if(isBrowseMode){
                                        Dbug.w(tag,"send CMD_RT_STREAM_OPEN cmd error!");
                                        return;
                                    }
                                    // A user size pick replaces the reported one only when it is
                                    // set and different; -1 after onDestroy skips this.
                                    if(mSelectSizePosition >= 0 && mSelectSizePosition != currentSizePosition){
                                        currentSizePosition = mSelectSizePosition;
                                        Dbug.i(tag, "currentSizePosition tag3 : " + currentSizePosition);
                                    }
                                    // Level 0, 1 and 2 send "1", "5" and "9" with the size slot;
                                    // isCmdSend keeps a second open from going out before the
                                    // reply.
                                    switch (mStreamSelectLevel) {
                                        case 0:
                                            if (!isCmdSend) {
                                                isCmdSend = true;
                                                HLog.d(tag, "sendCommand CMD_RT_STREAM_OPEN ARGS_RT_STREAM_OPEN_FLUENCY");
                                                mCommandHub.sendCommand("1", "0050", "1", currentSizePosition + "");
                                            }
                                            break;
                                        case 1:
                                            if (!isCmdSend) {
                                                isCmdSend = true;
                                                HLog.d(tag, "sendCommand CMD_RT_STREAM_OPEN ARGS_RT_STREAM_OPEN_SD");
                                                mCommandHub.sendCommand("1", "0050", "5", currentSizePosition + "");
                                            }
                                            break;
                                        case 2:
                                            if (!isCmdSend) {
                                                isCmdSend = true;
                                                HLog.d(tag, "sendCommand CMD_RT_STREAM_OPEN ARGS_RT_STREAM_OPEN_HD");
                                                mCommandHub.sendCommand("1", "0050", "9", currentSizePosition + "");
                                            }
                                            break;
                                        default:
                                            Dbug.i(tag, "Set stream play level fail");
                                            break;
                                    }
                                }else {
                                    // For a close not caused by a size or quality change, the
                                    // listener is detached, so frames stop reaching this fragment
                                    // until a "0050" reply attaches it again.
                                    if (mAVPlayer != null)
                                        mAVPlayer.setOnRTStreamListener(null);
                                }
                            } else {
                                Dbug.w(tag, "CMD_RT_STREAM_CLOSE fail");
                            }
                            break;
                        // Voice reply: a closed voice ("0") is opened again at once, and an open
                        // one ("1") enables battery polling and audio playback.
                        case "0054":
                            if("0".equals(paramSpecial)){
                                if (mSpecialMsg.getParam().length <= 1) {
                                    Dbug.e(tag, "param2 not exit");
                                    return;
                                }
                                String openState = mSpecialMsg.getParam()[1];
                                switch (openState) {
                                    case "0":
                                        HLog.d(tag, "sendCommand CMD_CONTROL_RTS_VOICE ARGS_OPEN_RTS_VOICE");
                                        isRTSVoiceOpen = false;
                                        mCommandHub.sendCommand("1", "0054", "1");
                                        break;
                                    case "1":
                                        HLog.d(tag, "ARGS_OPEN_RTS_VOICE_STATE");
                                        isRTSVoiceOpen = true;
                                        break;
                                }
                            }else {
                                Dbug.e(tag, "CMD_CONTROL_RTS_VOICE failed!");
                            }
                            break;
                    }
                    break;
                // Connection errors 1 and 2 show the no-wifi tips; other codes are ignored.
                case "com.jieli.stream.player_device_connection_error":
                    int status = intent.getIntExtra("device_connection_error", -1);
                    switch (status) {
                        case 1:
                        case 2:
                            showErrorConnectionLayout();
                            break;
                        default:
                            break;
                    }
                    break;
                case "com.jieli.stream.player_device_connection_success":
                    Dbug.i(tag, "ACTION_DEVICE_CONNECTION_SUCCESS:");
                    break;
                // After the command socket is ready, zoom, light and "0052" are requested,
                // phone-side recording stops, and the full status sync runs.
                case "com.jieli.stream.player_init_ctp_socket_success":
                    Dbug.i(tag, "ACTION_INIT_CTP_SOCKET_SUCCESS:");
                    noCardRecording = false;
                    CommandHub.getInstance().requestStatus("1", "0056");
                    CommandHub.getInstance().requestStatus("1", "0057");
                    CommandHub.getInstance().requestStatus("1", "0052");
                    stopNoCardRecording();
                    syncDeviceStatus();
                    break;
                // A device card coming online ends phone-side recording and capture so that saving
                // returns to the device.
                case "com.jieli.stream.player_sdcard_online":
                    if (noCardRecording) {
                        noCardRecording = false;
                        stopNoCardRecording();
                    }
                    if (noCardTaking) {
                        noCardTaking = false;
                    }
                    break;
                // Settings values: each case stores the current value as its index and, when
                // present, the second parameter as the command id that showPopupMenu sends under.
                case "com.jieli.stream.player_generic_data":
                    StateInfo mGenericMsg = (StateInfo) intent.getSerializableExtra("generic_state");
                    String cmdParam = mGenericMsg.getParam()[0];
                    String cmdNumber = mGenericMsg.getCmdNumber();
                    if (TextUtils.isEmpty(cmdNumber)) {
                        cmdNumber = "-403";
                    }
                    switch (cmdNumber) {
                        case PtpConstant.CMD_SELFIE:
                            Dbug.e(tag, "CMD_TIMER_PICTURE " + cmdParam);
                            switch (cmdParam) {
                                case "0":
                                    mApplication.setTimerPicture(0);
                                    break;
                                case "1":
                                    mApplication.setTimerPicture(2);
                                    break;
                                case "2":
                                    mApplication.setTimerPicture(10);
                                    break;
                            }
                            // The index is stored even for values outside "0" to "2", which leave
                            // the timer seconds unchanged.
                            delayTimeIndex = cmdParam;
                            if(mGenericMsg.getParam().length > 1){
                                String commandId = mGenericMsg.getParam()[1];
                                Dbug.e(tag, "CMD_TIMER_PICTURE delayTimeCmd : " + commandId);
                                if(!TextUtils.isEmpty(commandId)){
                                    // The nested checks amount to taking any non-empty command id;
                                    // an empty one keeps the previous id.
                                    if(TextUtils.isEmpty(delayTimeCommonCmd)){
                                        delayTimeCommonCmd = commandId;
                                    }else if(!delayTimeCommonCmd.equals(commandId)){
                                        delayTimeCommonCmd = commandId;
                                    }
                                }
                            }
                            break;
                        // Photo size only stores its index and command id here; no view shows it.
                        case "1000":
                            switch (cmdParam) {
                                case "0":
                                case "1":
                                case "2":
                                default:
                                    break;
                            }
                            photoSizeIndex = cmdParam;
                            if(mGenericMsg.getParam().length > 1){
                                String commandId = mGenericMsg.getParam()[1];
                                Dbug.e(tag, "CMD_PHOTO_SIZE photoSizeCmd : " + commandId);
                                if(!TextUtils.isEmpty(commandId)){
                                    if(TextUtils.isEmpty(photoSizeCommonCmd)){
                                        photoSizeCommonCmd = commandId;
                                    }else if(!photoSizeCommonCmd.equals(commandId)){
                                        photoSizeCommonCmd = commandId;
                                    }
                                }
                            }
                            break;
                        // Same label mapping as changeText's white balance; an unknown value keeps
                        // the label but is still stored as balanceIndex.
                        case "1003":
                            switch (cmdParam) {
                                case "0":
                                    btnLightBalance.setText(getString(R.string.white_balance_auto));
                                    imgViewLightBalance.setImageResource(R.mipmap.ic_auto);
                                    break;
                                case "1":
                                    btnLightBalance.setText(getString(R.string.white_balance_sunlight));
                                    imgViewLightBalance.setImageResource(R.mipmap.ic_balance_sunlight);
                                    break;
                                case "2":
                                    btnLightBalance.setText(getString(R.string.white_balance_cloudy));
                                    imgViewLightBalance.setImageResource(R.mipmap.ic_balance_cloudy);
                                    break;
                                case "3":
                                    btnLightBalance.setText(getString(R.string.white_balance_tungsten));
                                    imgViewLightBalance.setImageResource(R.mipmap.ic_balance_tungsten);
                                    break;
                                case "4":
                                    btnLightBalance.setText(getString(R.string.white_balance_fluorescent));
                                    imgViewLightBalance.setImageResource(R.mipmap.ic_balance_fluorescent);
                                    break;
                            }
                            balanceIndex = cmdParam;
                            if(mGenericMsg.getParam().length > 1){
                                String commandId = mGenericMsg.getParam()[1];
                                Dbug.e(tag, "CMD_WHITE_BALANCE balanceCmd : " + commandId);
                                if(!TextUtils.isEmpty(commandId)){
                                    if(TextUtils.isEmpty(balanceCommonCmd)){
                                        balanceCommonCmd = commandId;
                                    }else if(!balanceCommonCmd.equals(commandId)){
                                        balanceCommonCmd = commandId;
                                    }
                                }
                            }
                            break;
                        case PtpConstant.CMD_LOOP_SELFIE:
                            shootingIndex = cmdParam;
                            if(mGenericMsg.getParam().length > 1){
                                String commandId = mGenericMsg.getParam()[1];
                                Dbug.e(tag, "CMD_CONTINUOUS_SHOOTING shootingCmd : " + commandId);
                                if(!TextUtils.isEmpty(commandId)){
                                    if(TextUtils.isEmpty(shootingCommonCmd)){
                                        shootingCommonCmd = commandId;
                                    }else if(!shootingCommonCmd.equals(commandId)){
                                        shootingCommonCmd = commandId;
                                    }
                                }
                            }
                            break;
                        case PtpConstant.CMD_VIDEO_QUALITY:
                            videoSizeIndex = cmdParam;
                            if(mGenericMsg.getParam().length > 1){
                                String commandId = mGenericMsg.getParam()[1];
                                Dbug.e(tag, "CMD_VIDEO_SIZE videoSizeCmd : " + commandId);
                                if(!TextUtils.isEmpty(commandId)){
                                    if(TextUtils.isEmpty(videoSizeCommonCmd)){
                                        videoSizeCommonCmd = commandId;
                                    }else if(!videoSizeCommonCmd.equals(commandId)){
                                        videoSizeCommonCmd = commandId;
                                    }
                                }
                                // The 1080 flag needs a third parameter "1"; a reply with exactly
                                // two parameters clears it, while one with a single parameter
                                // leaves it unchanged.
                                if(mGenericMsg.getParam().length > 2){
                                    String param2 = mGenericMsg.getParam()[2];
                                    if(!TextUtils.isEmpty(param2)){
                                        switch (param2){
                                            case "0":
                                                videoSize_1080_exist = false;
                                                break;
                                            case "1":
                                                videoSize_1080_exist = true;
                                                if("4".equals(videoSizeIndex)){
                                                }
                                                break;
                                        }
                                    }
                                }else {
                                    videoSize_1080_exist = false;
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Sets the audio and video format, output folder and segment duration on the streamer for the
     * next phone-side recording. Without a device UUID it returns early, and startNoCardRecording
     * then uses whatever configuration the streamer already had.
     */
    private void initAVIStreamer(int frameRate, int videoWidth, int videoHeight, int intervalTime) {
        Dbug.i(tag, "initAVIStreamer frameRate=" + frameRate);
        if (TextUtils.isEmpty(mApplication.getDeviceUUID())) {
            Dbug.e(tag, "initAVIStreamer UUID is null");
            return;
        }
        // The segments are written to the same folder that changeRecordedVideoFileName renames
        // them into.
        mNoCardRecordVideoPath = PtpConstant.SELFIE_DV_DCIM_PATH;
        File downfile = new File(mNoCardRecordVideoPath);
        // mkdir creates only the final folder, not missing parents; its failure is not checked
        // further.
        if (!downfile.exists()) {
            if (downfile.mkdir()) {
                Dbug.e(tag, "download folder create success!");
            }
        }
        Dbug.i(tag, "initAVIStreamer dirPath = " + downfile);
        if (mAVIStreamer != null) {
            mAVIStreamer.configureAudio(8000, 16, 1);
            mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
            mAVIStreamer.setFilePath(mNoCardRecordVideoPath);
            mAVIStreamer.setDuration(intervalTime);
        }
    }

    /**
     * Streamer errors arrive here with the state as what: -1 to -4 show a toast, and every state,
     * known or not, stops phone-side recording.
     */
    private Handler recHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -3:
                    showToastLong("ERROR_NO_JPEG");
                    break;
                case -2:
                    showToastLong("ERROR_NO_PCM");
                    break;
                case -1:
                    showToastLong("ERROR_UNKNOWN");
                    break;
                case -4:
                    showToastLong(R.string.phone_space_inefficient);
                    break;
            }
            noCardRecording = false;
            stopNoCardRecording();
        }
    };

    /**
     * Starts phone-side recording only when the streamer is idle, external storage is mounted and
     * more than 30 MiB is free. With 1 GiB free, 30 segments of 60 MiB do not fit, so the cap
     * becomes (1073741824 / 5 * 4) / 62914560 = 13.
     */
    private void startNoCardRecording() {
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                long availableMemory = StorageUtil.getSdCardFreeBytes();
                if (availableMemory <= MIN_STORAGE_SPACE) {
                    showToastLong(R.string.phone_space_inefficient);
                    return;
                }
                if (availableMemory < noCardRecordMax * DEFAULT_VIDEO_SIZE) {
                    // Four fifths of free space is budgeted for segments, using integer division
                    // throughout; 40 MiB free makes the cap 0.
                    noCardRecordMax = (int) ((availableMemory / 5 * 4) / DEFAULT_VIDEO_SIZE);
                }
                if(mAVIStreamer != null) {
                    // The recording UI shows before startRecording is called, and noCardRecording
                    // is set only afterwards, so onVideo starts feeding frames after the streamer
                    // has started.
                    showRecordingUI();
                    Dbug.e(tag,"showRecordingUI() 5");
                    Dbug.e(tag, "startNoCardRecording startRecording=");
                    mAVIStreamer.startRecording();
                    noCardRecording = true;
                }
            } else {
                showToastLong(R.string.not_found_phone_sdcard);
            }
        } else {
            Dbug.i(tag, "startNoCardRecording Already start recording=");
        }
    }

    /**
     * Stops only a streamer that is recording; the segment files stay on disk, and only the
     * rotation list is cleared.
     */
    private void stopNoCardRecording() {
        if (mAVIStreamer != null && mAVIStreamer.isRecording()) {
            mAVIStreamer.stopRecording();
            noCardRecording = false;
            hideRecordingUI(true);
            Dbug.e(tag,"hideRecordingUI() 4");
            if (noCardRecordPathList.size() > 0) {
                noCardRecordPathList.clear();
            }
        } else {
            Dbug.i(tag, "stopNoCardRecording Already stop recording=");
        }
    }

    /**
     * Takes a phone-side photo, or a burst, from the stream when the device has no card, after
     * checking mounted storage and more than 30 MiB free.
     */
    private void startNoCardTaking() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            long availableMemory = StorageUtil.getSdCardFreeBytes();
            if (availableMemory <= MIN_STORAGE_SPACE) {
                showToastLong(R.string.phone_space_inefficient);
                return;
            }
            String cmdSelfieValue = CommandManager.getInstance().getDeviceStatus(PtpConstant.CMD_SELFIE);
            String cmdLoopSelfieValue = CommandManager.getInstance().getDeviceStatus(PtpConstant.CMD_LOOP_SELFIE);

            // Burst size from the cached loop setting: "1" gives 3 shots, "2" 5 and "3" 10; "0"
            // and any other value give 1.
            int times = 1;
            if ("0".equals(cmdLoopSelfieValue)) {
                times = 1;
            } else if ("1".equals(cmdLoopSelfieValue)) {
                times = 3;
            } else if ("2".equals(cmdLoopSelfieValue)) {
                times = 5;
            } else if ("3".equals(cmdLoopSelfieValue)) {
                times = 10;
            }
            // The self-timer status picks the path: "0" shoots immediately, while "1" and "2"
            // count down 2 and 10 seconds on a Timer. Any other value, including an empty cache,
            // takes no picture. A countdown still running is cancelled first, so a new tap
            // starts over.
            cancelTimer();
            if ("0".equals(cmdSelfieValue)) {
                Message msg = photoHandler.obtainMessage();
                msg.obj = times;
                msg.what = LOOP_NO;
                photoHandler.sendMessage(msg);
            } else if ("1".equals(cmdSelfieValue)) {
                delayTime = 2;
                showToastShort(delayTime + "");
                photoTimer = new Timer();
                photoTimerTask = new TakePhotoTimerTask(times);
                photoTimer.schedule(photoTimerTask, 1000, 1000);
            } else if ("2".equals(cmdSelfieValue)) {
                delayTime = 10;
                showToastShort(delayTime + "");
                photoTimer = new Timer();
                photoTimerTask = new TakePhotoTimerTask(times);
                photoTimer.schedule(photoTimerTask, 1000L, 1000L);
            }
        } else {
            showToastLong(R.string.not_found_phone_sdcard);
        }
    }

    /**
     * Does not capture by itself: it names the file, plays the flash and sound and arms
     * noCardTaking, and the next onVideo frame is written under that name.
     */
    private void screenShot(int loopCount) {
        String downPath = PtpConstant.SELFIE_DV_DCIM_PATH;
        File downfile = new File(downPath);
        if (!downfile.exists()) {
            if (downfile.mkdir()) {
                Dbug.e(tag, "download folder create success!");
            }
        }
        final String photoTimeStr = TimeFormater.formatYMD_HMS(System.currentTimeMillis());
        int photoTimeStrLen = photoTimeStr.length();
        // The series number is the last five characters of the time string, and the name ends with
        // loopCount, so a burst of 3 gives suffixes 3, 2 and 1.
        String seriesNum = photoTimeStr.substring(photoTimeStrLen - 5, photoTimeStrLen);
        this.savePhotoPath = downPath;
        this.savePhotoName = "JPG" + seriesNum + "_" + photoTimeStr + "_" + loopCount + ".jpg";
        HLog.d(tag, "savePhotoName " + savePhotoName);
        flashScreen();
        shootSound();
        noCardTaking = true;
    }

    /**
     * Receives the stream from AVPlayer: video feeds recording, capture and display; audio feeds
     * recording and playback; photo only marks that the surface must be rebuilt.
     */
    private OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(byte[] b, int resolution, int channel) {
            // The view changes are posted to handler, and the frame that carried the flag is
            // dropped.
            if (isPhotoStyle) {
                isPhotoStyle = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceView.setVisibility(View.GONE);
                        mSurfaceView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                        mSurfaceView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Every frame reaching this branch is added to the recording with tag 2, whatever
                // its channel or resolution code.
                if (noCardRecording && mAVIStreamer != null) {
                    mAVIStreamer.addData(2, b, b.length);
                }
                // The flag is cleared before writing, so one screenShot saves exactly one frame;
                // the event and album refresh follow only a successful write.
                if (noCardTaking) {
                    noCardTaking = false;
                    if (!TextUtils.isEmpty(savePhotoPath) && !TextUtils.isEmpty(savePhotoName)) {
                        if (BufChangeHex.byte2File(b, savePhotoPath, savePhotoName)) {
                            Dbug.w(tag, "save picture ok. photoName : " + savePhotoName);
                            EventBus.getDefault().post(new Events.ScreenShotFile(new File(savePhotoPath + File.separator + savePhotoName)));
                            AppUtil.refreshSystemAlbum(getActivity(), savePhotoPath + File.separator + savePhotoName);
                        }
                    }
                }
                // Only channel 1 is drawn, and only while the front stream plays; resolution 2
                // draws directly, 4 and 5 first make sure the surface has the matching size.
                if (mAVPlayer.isFrontStreamPlaying() && channel == 1) {  //播放，显示
                    switch (resolution) {
                        case 2:
                            if (mSurfaceView != null)
                                mSurfaceView.drawBitmap(b, true);
                            break;
                        case 4:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isVGA) {
                                        isVGA = true;
                                        mSurfaceView.setVisibility(View.GONE);
                                        mSurfaceView.setJpegWidthAndHeightAndLevel(640, 480, light);
                                        mSurfaceView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            if (mSurfaceView != null)
                                mSurfaceView.drawBitmap(b, true);
                            break;
                        case 5:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isVGA) {
                                        isVGA = false;
                                        mSurfaceView.setVisibility(View.GONE);
                                        mSurfaceView.setJpegWidthAndHeightAndLevel(1280, 720, light);
                                        mSurfaceView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            if (mSurfaceView != null)
                                mSurfaceView.drawBitmap(b, true);
                            break;
                    }
                }
            }
        }

        // Audio joins a phone-side recording only while the CMD_SETTING_TAPE status is "1"; it is
        // played on the surface only when the stream voice is open and sound is on.
        @Override
        public void onAudio(byte[] b) {
            if (noCardRecording && mAVIStreamer != null) {
                if (noCardRecording) {
                    String soundRecordingValue = CommandManager.getInstance().getDeviceStatus(PtpConstant.CMD_SETTING_TAPE);
                    if ("1".equals(soundRecordingValue)) {
                        mAVIStreamer.addData(1, b, b.length);
                    }
                } else {
                    mAVIStreamer.addData(1, b, b.length);
                }
            }
            if (isRTSVoiceOpen && mSurfaceView != null && voiceState) {
                mSurfaceView.writeAudioData(b);
            }
        }

        // Only sets isPhotoStyle; the next onVideo call does the surface rebuild.
        @Override
        public void onPhoto(byte[] b) {
            if (!isPhotoStyle) {
                isPhotoStyle = true;
            }
            if (mSurfaceView != null) {
            }
        }
    };

    /**
     * Fires every second on the Timer's thread, lowers delayTime and hands the burst size to
     * photoHandler as a LOOP_NO message.
     */
    private class TakePhotoTimerTask extends TimerTask {
        private int loopCnt;

        public TakePhotoTimerTask(int loopCnt) {
            this.loopCnt = loopCnt;
        }

        @Override
        public void run() {
            --delayTime;
            Message msg = photoHandler.obtainMessage();
            msg.obj = loopCnt;
            msg.what = LOOP_NO;
            photoHandler.sendMessage(msg);
        }
    }

    /**
     * Shoots on the thread that created the fragment. Self-timer "1": the toast shows 2, at 1 s
     * delayTime is 1 and the toast shows 1, at 2 s it reaches 0 and the first shot is taken; with
     * 3 shots the rest follow at 500 ms and 1000 ms later.
     */
    private Handler photoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is always an Integer burst count, set by startNoCardTaking, TakePhotoTimerTask
            // or this handler.
            int loopCnt = (Integer) msg.obj;
            switch (msg.what) {
                case LOOP_YES:
                    screenShot(loopCnt);
                    loopCnt--;
                    if (loopCnt > 0) {
                        Message msgLoop = photoHandler.obtainMessage();
                        msgLoop.obj = loopCnt;
                        msgLoop.what = LOOP_YES;
                        photoHandler.sendMessageDelayed(msgLoop, LOOP_DELAY);
                    }
                    break;
                case LOOP_NO:
                    // Counting down until the delay ends, then start shooting
                    if (delayTime > 0) {
                        showToastShort(delayTime + "");
                    } else {
                        // The Timer is cancelled at the first shot, so no further LOOP_NO message
                        // arrives during the burst.
                        cancelTimer();
                        screenShot(loopCnt);
                        loopCnt--;
                        if (loopCnt > 0) {
                            Message msgLoop = photoHandler.obtainMessage();
                            msgLoop.obj = loopCnt;
                            msgLoop.what = LOOP_YES;
                            photoHandler.sendMessageDelayed(msgLoop, LOOP_DELAY);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sends the close command only while the front stream plays; the "0051" reply then decides
     * whether the stream reopens.
     */
    private void tryToStop() {
        if (mAVPlayer.isFrontStreamPlaying()) {
            HLog.d(tag, "tryToStop sendCommand CMD_RT_STREAM_CLOSE :ARGS_RT_STREAM_CLOSE ");
            mCommandHub.sendCommand("1", "0051", "1");
        }
    }

    /**
     * Shows the no-wifi tips and hides the portrait battery icon; the landscape icon is left
     * alone, and both reappear on the next "0012" reply.
     */
    private void showErrorConnectionLayout() {
        if (rlNoWifiConnectTips != null && rlNoWifiConnectTips.getVisibility() == View.GONE) {
            rlNoWifiConnectTips.setVisibility(View.VISIBLE);
        }
        if (imgBatteryState != null && imgBatteryState.getVisibility() == View.VISIBLE) {
            imgBatteryState.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden on a successful stream open, which signals the device is reachable again.
     */
    private void closeNoWifiConnectTips() {
        if (rlNoWifiConnectTips != null && rlNoWifiConnectTips.getVisibility() == View.VISIBLE) {
            rlNoWifiConnectTips.setVisibility(View.GONE);
        }
    }

    /**
     * Clears mSettingsDialog on every dismissal so later clicks build a new dialog and changeText
     * and shootSound see no open dialog.
     */
    private final SettingsDialog.OnDismissListener onDismissListener = new SettingsDialog.OnDismissListener() {
        @Override
        public void onDismiss(String settingMode) {
            mSettingsDialog = null;
            if (TextUtils.isEmpty(settingMode)) {
                Dbug.e(tag, "OnDismissListener: target is null");
                return;
            }
            String operationPosition = String.valueOf(mItemSelectedPosition);
            switch (operationPosition) {
                case "0":
                case "1":
                default:
                    if (settingMode.equals("settings_mode")) {
                    }
                    break;
            }
        }
    };

    /**
     * Countdown value from the "0028" reply, shown and decremented by timerPicture; it ends at -1.
     */
    private int mTimerCount;
    private SettingsDialog mSettingsDialog;
    /**
     * Sound on by default; flipped with muteMode by the voice button.
     */
    private boolean voiceState = true;
    private int mStartFragmentTimes = 0;
    /**
     * True until requestLanguage first sends the language commands.
     */
    private boolean mFirstSetLanguage = true;
    /**
     * Last valid device mode passed to changeText.
     */
    private String currentMode;

    /**
     * Cancels the task and the Timer and nulls both, so a fresh countdown can be scheduled;
     * calling it with nothing running does nothing.
     */
    private void cancelTimer() {
        if (photoTimerTask != null) {
            photoTimerTask.cancel();
            photoTimerTask = null;
        }
        if (photoTimer != null) {
            photoTimer.cancel();
            photoTimer = null;
        }
    }

    /**
     * Opens the device browser for a result, after checking that the fragment is attached and a
     * UUID is known, then creates the app's download folder.
     */
    private Runnable enterBrowseFile = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                Dbug.e(tag, "getActivity() is null!");
                return;
            }
            if (mApplication.getDeviceUUID() == null) {
                Dbug.e(tag, "uuid is null!");
                return;
            }
            // 100 * 1024 * 1024 is 104,857,600 bytes; at or below that only a warning is shown and
            // browsing still opens.
            if (BufChangeHex.readSDCard() <= 100 * 1024 * 1024) {
                showToastShort(R.string.phone_space_less);
            }
            Intent mIntent = new Intent(getActivity(), BrowseFileActivity.class);
            mIntent.putExtra("browse_device", true);
            startActivityForResult(mIntent, BROWSER_REQUEST_CODE);

            AppUtil.createAppDownloadDirectory(getActivity());
        }
    };
    /**
     * Shows the device countdown. Starting at 3, the runs show 3, 2 and 1 a second apart, and the
     * fourth run, with 0, hides the view and stops.
     */
    private final Runnable timerPicture = new Runnable() {
        @Override
        public void run() {
            if (mTimerCount > 0) {
                mTvCountdown.setText("" + mTimerCount);
                handler.postDelayed(timerPicture, 1000);
            } else {
                handler.removeCallbacks(timerPicture);
                mTvCountdown.setVisibility(View.GONE);
            }
            mTimerCount--;
        }
    };
}
