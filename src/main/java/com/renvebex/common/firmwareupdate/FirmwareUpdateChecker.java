/*
 * Checks a server for newer camera firmware and tells the user through a dialog or a notification.
 * Static entry points add a headless instance of this fragment, passing the notice type, the
 * update mode and the server URL in its arguments. onAttach reads them and either fetches the
 * update data over HTTP or reuses the last response kept in preferences. The data is parsed with
 * Gson into FirmwareUpdateMessage and compared against the device firmware version stored in
 * preferences. The static isPressed flag keeps a second auto or manual check from starting while
 * one is already in progress.
 */
package com.renvebex.common.firmwareupdate;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvebex.common.http.NetworkCallBack;
import com.renvebex.common.http.VolleyManager;
import com.renvebex.common.update.DownloadService;
import com.renvebex.common.update.UpdateChecker;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.IConstant;
import com.renvebex.selfiedv.util.NetworkUtils;
import com.renvebex.selfiedv.util.PreferencesHelper;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.tools.ParseHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FirmwareUpdateChecker extends Fragment implements IConstant{
	private static final String TAG = "FirmwareUpdateChecker";
    public static final String APK_VERSION_NAME = "version";
    public static final String APK_DOWNLOAD_URL = "address";
    public static final String APK_FILE_SIZE = "apkSize";
    public static final String APK_UPDATE_CONTENT = "whatsnew";
    /**
     * The keys from APK_VERSION_NAME down to UPDATE_STATE are shared names for the fragment
     * arguments and the download-service intent extras.
     */
    public static final String UPDATE_STATE = "updateState";
    private static final String NOTICE_TYPE_KEY = "type";
    private static final String APP_UPDATE_SERVER_URL = "app_update_server_url";
    private static final String FIRMWARE_DEFAULT_VERSION = "0.0";
    /**
     * NOTICE_DIALOG and NOTICE_NOTIFICATION choose how an available update is shown. AUTO_UPDATE
     * and MANUAL_UPDATE say whether the check was started automatically or by the user.
     */
    private static final int NOTICE_DIALOG = 1;
    public static final int AUTO_UPDATE = 31;
    public static final int MANUAL_UPDATE = 32;
    private static final int NOTICE_NOTIFICATION = 2;
    private int mTypeOfNotice;
    private FragmentActivity mContext;
    /**
     * Set by the auto and manual entry points and cleared in onAttach for auto checks and in both
     * request callbacks. While it is true, further auto or manual requests are ignored.
     */
    public static boolean isPressed = false;
    private int mUpdateState ;
    /**
     * Ignored while isPressed is true. Otherwise it adds a checker that shows any update in a
     * dialog, respecting the user's choice not to be reminded again.
     */
    public static void checkForAutoUpdate(FragmentActivity context,String appUpdateServerUrl) {
    	if(isPressed == false) {
    		isPressed = true;
	        FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
	        FirmwareUpdateChecker checker = new FirmwareUpdateChecker();
	        Bundle bundle = new Bundle();
	        bundle.putInt(NOTICE_TYPE_KEY, NOTICE_DIALOG);
	        bundle.putInt(UPDATE_STATE, AUTO_UPDATE);
	        bundle.putString(APP_UPDATE_SERVER_URL, appUpdateServerUrl);
	        checker.setArguments(bundle);
	        fragmentTransaction.add(checker, null).commit();
    	}
    }


    /**
     * Works like the auto entry point but in manual mode, which always queries the server and
     * reports outcomes such as "already up to date" as toasts.
     */
    public static void checkForManualUpdate(FragmentActivity context,String appUpdateServerUrl) {
    	if(isPressed == false) {
    		isPressed = true;
	        FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
	        FirmwareUpdateChecker checker = new FirmwareUpdateChecker();
	        Bundle bundle = new Bundle();
	        bundle.putInt(NOTICE_TYPE_KEY, NOTICE_DIALOG);
	        bundle.putInt(UPDATE_STATE, MANUAL_UPDATE);
	        bundle.putString(APP_UPDATE_SERVER_URL, appUpdateServerUrl);
	        checker.setArguments(bundle);
	        fragmentTransaction.add(checker, null).commit();
    	}
    }
    /**
     * Unlike the other two entry points, this one neither checks nor sets isPressed. It runs an
     * auto check that reports through the notification bar.
     */
    public static void checkForNotification(FragmentActivity context,String appUpdateServerUrl) {
        FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
        FirmwareUpdateChecker checker = new FirmwareUpdateChecker();
        Bundle bundle = new Bundle();
        bundle.putInt(NOTICE_TYPE_KEY, NOTICE_NOTIFICATION);
        bundle.putString(APP_UPDATE_SERVER_URL, appUpdateServerUrl);
        bundle.putInt(UPDATE_STATE, AUTO_UPDATE);
        checker.setArguments(bundle);
        fragmentTransaction.add(checker, null).commit();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept in mContext because the parsing and dialog code later needs its
        // fragment manager and preferences.
        mContext = (FragmentActivity) activity;
        Bundle bundle = getArguments();
        mTypeOfNotice = bundle.getInt(NOTICE_TYPE_KEY);
        //判断是自动升级还是手动升级
        mUpdateState = bundle.getInt(UPDATE_STATE);
        String appUpdateServerUrl = bundle.getString(APP_UPDATE_SERVER_URL);
        // In auto mode isPressed is cleared at once, so the guard only covers the time between the
        // entry point and this attach. When no server version has been cached yet, meaning empty
        // or "0.0", it fetches, but only if the phone is not on the camera's Wi-Fi.
        if(mUpdateState == AUTO_UPDATE) {
        	isPressed = false;
        	String serviceVersion = PreferencesHelper.getSharedPreferences(mContext).getString("service_device_firmware_version",FIRMWARE_DEFAULT_VERSION);
        	if(TextUtils.isEmpty(serviceVersion) || serviceVersion.equals(FIRMWARE_DEFAULT_VERSION)){
        		//retry to check version
        		 if(!AppUtil.checkIfSelfieDvWifi(mContext, false)){
        			 checkForUpdates(appUpdateServerUrl);
        		 }
        	}else{
        		//skip checking version from internet ,use old success data in the preference
        		String responseDataStr = PreferencesHelper.getSharedPreferences(mContext).getString("response_framware_data_str", "");
        		if(!TextUtils.isEmpty(responseDataStr)){
        			parseStringToGson(responseDataStr);
        		}else{
        			if(!AppUtil.checkIfSelfieDvWifi(mContext, false)){
        				checkForUpdates(appUpdateServerUrl);
        			}
        		}
        	}
        }else if(mUpdateState == MANUAL_UPDATE) {
            checkForUpdates(appUpdateServerUrl);
        }
    }


    /**
     * 检查更新
     */
    private void checkForUpdates(String appUpdateServerUrl) {
        // The only request parameter is the firmware app id, and parseStringToGson later requires
        // the same id in the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", "selfie_dv_firmware");
        VolleyManager.stringRequestUsePost(appUpdateServerUrl,params,new NetworkCallBack<String>() {
            @Override
            public void onResponse(String response) {
            	  Dbug.e("Volleyon_Response service version", "result: " + response);
	              // The raw response is saved before parsing, so later auto checks can reuse it
	              // without going online.
	              PreferencesHelper.putStringValue(mContext,"response_framware_data_str",response);
	              isPressed = false;
	              parseStringToGson(response);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	Dbug.e("Volleyon_onErrorResponse", "result: " + volleyError.toString());
            	 // Only manual checks report failure to the user, and only while the fragment is
            	 // still attached, because getActivity and getString need an attached fragment.
            	 if (mUpdateState == MANUAL_UPDATE && isAdded()) {
            		 Toast.makeText(getActivity(), getString(R.string.ftp_socket_err), Toast.LENGTH_LONG).show();
                 }
            	 isPressed = false;
            }
        });
    }
    
 	 /**
 	  * parse String to Gson UI
 	  * @param inputData
 	  */
    private void parseStringToGson(String inputData){
    	// A null or empty input, or JSON that Gson cannot parse, leaves fm null and leads to the
    	// "no version" toast. If the reply has no appid, nothing is shown at all.
    	FirmwareUpdateMessage fm = null;
    	Gson gson = new Gson();
    	if (!TextUtils.isEmpty(inputData)) {
    		try {
    			fm = gson.fromJson(inputData,FirmwareUpdateMessage.class);
    		}catch (Exception ex) {ex.printStackTrace();}
    	}
    	if (fm==null)
    		Toast.makeText(getActivity(), getString(R.string.no_version_callback), Toast.LENGTH_LONG).show();
    	else if(fm!=null) {
    		String appid=fm.getAppid();
    		if (appid != null) {
	    		if (appid.equals("selfie_dv_firmware")) {
	    			parseJson(fm);
	    		}else{
	    			Toast.makeText(getActivity(), getString(R.string.no_version_callback), Toast.LENGTH_LONG).show();
	    		}
    		}
    	}
    }

    private void parseJson(FirmwareUpdateMessage fm ) {
            String apkUpdateMsg;
            float apkFileSize ;
            String apkUrl;
            String serverVersionName;
            
            // 1.2 is the default size when the server gives none. A value such as "12.5M" loses
            // its last character and parses to 12.5.
            apkFileSize = 1.2f;
            String strSize = fm.getSize();
            if(!TextUtils.isEmpty(strSize) && (strSize.contains("M") || strSize.contains("m"))) {
            	strSize = strSize.substring(0, strSize.length()-1);
            	apkFileSize = Float.parseFloat(strSize);
            }
            apkUpdateMsg = fm.getZh_CN();
            // The download URL is a fixed base followed by the path the server returned.
            apkUrl = "http://server.example/version/lastest/" + fm.getVersionpath();
            serverVersionName = fm.getVersionname();
            //service device version
            if(mUpdateState == MANUAL_UPDATE) {
            	if(!TextUtils.isEmpty(serverVersionName)){
            		PreferencesHelper.putStringValue(mContext, "service_device_firmware_version", serverVersionName);
            		String deviceVersionMsg = PreferencesHelper.getSharedPreferences(mContext).getString("device_version_msg", null);
            		if(!TextUtils.isEmpty(deviceVersionMsg)){
            			DeviceVersionInfo deviceVersionInfo = ParseHelper.parseDeviceVersionText(deviceVersionMsg);
                        String localVersionName = deviceVersionInfo.getFirmwareVersion();
            			Dbug.e(TAG, "localVersionName get OK: "+localVersionName);
            			if(!TextUtils.isEmpty(localVersionName)){
                			if(compareVersions(serverVersionName, localVersionName) > 0){
        	            	    showDialog(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize, MANUAL_UPDATE);
        	            	}else{
        	            		Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.isNewVersionNow),Toast.LENGTH_SHORT).show();
        	            	}
                		}
            		}else{
            			if(isAdded()){
            				Toast.makeText(getActivity(), getString(R.string.get_device_version_null), Toast.LENGTH_LONG).show();
            			}
            		}
            	}else{
            		if(isAdded()){
            	        Toast.makeText(getActivity(), getString(R.string.ftp_socket_err), Toast.LENGTH_LONG).show();
            		}
            	}
            }else if(mUpdateState == AUTO_UPDATE) {
            	//check if server version name is larger than download file version , if so, delete file;
        		String compareVersion = PreferencesHelper.getSharedPreferences(mContext).getString("download_firmwork_file_version", FIRMWARE_DEFAULT_VERSION);
        		if(!TextUtils.isEmpty(serverVersionName) && compareVersions(serverVersionName, compareVersion) > 0){
        			PreferencesHelper.remove(mContext, "download_firmwork_file_version");
        			String path = PreferencesHelper.getSharedPreferences(mContext).getString("download_firmwork_file_path", "");
        			if(!TextUtils.isEmpty(path)){
        				File file = new File(path);
        				if(file != null && file.exists()){
        					AppUtil.deleteFile(file);
        					PreferencesHelper.remove(mContext, "download_firmwork_file_path");
        				}
        			}
        		}
        		//save Service Device Firmware Version in Preference
        		if(!TextUtils.isEmpty(serverVersionName)){
        			PreferencesHelper.putStringValue(mContext, "service_device_firmware_version", serverVersionName);
        			Dbug.e(TAG, "serverVersionName is save OK : "+serverVersionName);
    				//local version name
                    String deviceVersionMsg = PreferencesHelper.getSharedPreferences(mContext).getString("device_version_msg", null);
    				if(!TextUtils.isEmpty(deviceVersionMsg)){
    					DeviceVersionInfo deviceVersionInfo = ParseHelper.parseDeviceVersionText(deviceVersionMsg);
                        String localVersionName = deviceVersionInfo.getFirmwareVersion();
    					Dbug.e(TAG, "localVersionName is OK: "+localVersionName);
    					//if local version name is not ok, ignore this!
    					if(localVersionName.equals(FIRMWARE_DEFAULT_VERSION)){
    						Dbug.e(TAG, "localVersionName is null ");
    					}else{
    						//when server version name is larger than local version name, and local version name not null
    						if(compareVersions(serverVersionName, localVersionName) > 0){
    							if (mTypeOfNotice == NOTICE_NOTIFICATION){//通知栏提示时
    			                    // A notification is only posted when the network type is
    			                    // Wi-Fi.
    			                    if(NetworkUtils.checkNetWorkType(getActivity()) == NetworkUtils.NETWORK_WIFI){
    			                    	showNotification(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize);
    			                    }
    							}else if (mTypeOfNotice == NOTICE_DIALOG){
    								if (mUpdateState == AUTO_UPDATE) {
    									// Skips the dialog when the user earlier chose not to be
    									// reminded about this exact server version.
    									String messageNotReminderAgain = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString("not_tips_firmware_version_name","0");
    				                    if(!serverVersionName.equals(messageNotReminderAgain)){
    				                    	showDialog(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize, AUTO_UPDATE);
    				                    }
    								}else if(mUpdateState == MANUAL_UPDATE) {
    									showDialog(apkUpdateMsg, apkUrl, serverVersionName, apkFileSize, MANUAL_UPDATE);
    								}
    							}

    						}else if (compareVersions(serverVersionName, localVersionName) <= 0 ){
    							if (mTypeOfNotice == NOTICE_DIALOG) {
    								if(mUpdateState == MANUAL_UPDATE){
    									Toast.makeText(mContext.getApplicationContext(),getResources().getString(R.string.isNewVersionNow),Toast.LENGTH_SHORT).show();
    								}
    							}
    						}

    					}
    				}else{
    					if(isAdded()){
    						if(mUpdateState == MANUAL_UPDATE){
    							Toast.makeText(mContext.getApplicationContext(),getResources().getString(R.string.get_device_version_null),Toast.LENGTH_LONG).show();
    						}
    						Dbug.e(TAG, "deviceVersionMsg is null ");
    					}
    				}
        		}else{
        			Dbug.e(TAG, "serverVersionName is null");
        		}
            }
    };

    /** Compares dotted versions part by part, numbers by value: 1.0.10 is newer than 1.0.9. */
    static int compareVersions(String a, String b) {
    	// Missing parts count as "0", so "1.2" and "1.2.0" compare equal. A part that is not 1 to
    	// 9 digits, such as "1a", is compared as text, so "1a" against "1b" gives a negative
    	// result.
    	String[] x = a.split("\\."), y = b.split("\\.");
    	for (int i = 0; i < Math.max(x.length, y.length); i++) {
    		String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
    		int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}") ? Integer.parseInt(p) - Integer.parseInt(q) : p.compareTo(q);
    		if (c != 0) {
    			return c;
    		}
    	}
    	return 0;
    }


    public void showDialog(String apkUpateMsg ,String apkUrl,String apkVersionName ,float apkFileSize,int autoUpdate) {
    	UpdateFirmwareDialog dialog = UpdateFirmwareDialog.newInstance(apkVersionName, apkUpateMsg, apkUrl,apkFileSize,autoUpdate);
        // commitAllowingStateLoss lets the dialog be added from a network callback even after the
        // activity has saved its state, where commit() would throw. The application-wide flag then
        // records that the update dialog is showing.
        mContext.getSupportFragmentManager().beginTransaction().add(dialog, "UpdateFirmwareDialog").commitAllowingStateLoss();
        MainApplication.getApplication().setUpdateDialogShow(true);
    }

    public void showNotification(String apkUpateMsg,String apkUrl,String apkVersionName,float apkFileSize) {
        // The pending intent starts DownloadService in firmware mode, carrying the URL, size and
        // version as extras.
        Intent myIntent = new Intent(mContext, DownloadService.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra(APK_DOWNLOAD_URL, apkUrl);
        myIntent.putExtra(APK_FILE_SIZE, apkFileSize);
        myIntent.putExtra(APK_VERSION_NAME, apkVersionName);
        myIntent.putExtra(UpdateChecker.DOWNLOAD_STYLE, UpdateChecker.DOWNLOAD_STYLE_FIRMWARE);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification replaces the extras
        // of the earlier pending intent instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = mContext.getApplicationInfo().icon;
        Notification noti = new NotificationCompat.Builder(mContext)
                .setTicker(getString(R.string.newUpdateAvailable))
                .setContentTitle(getString(R.string.newUpdateAvailable))
                .setContentText(apkUpateMsg)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .build();
        // Setting flags to this value drops any flags the builder had set, and auto-cancel clears
        // the notification when it is tapped.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is fixed, so a newer notice replaces the one already showing.
        notificationManager.notify(0, noti);
    }
}
